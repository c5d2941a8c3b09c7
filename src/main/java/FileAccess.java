import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// Access to the phone's file system over JSR-75. Paths have no "file:///" in front, folders end
// in "/" and "" is the top, above the storage roots.
public class FileAccess {

 // Names in the folder, folders ending in "/"; the storage roots for ""; null when it can't be listed
 static String[] list(String folder) {
  try {
   Enumeration names;
   FileConnection connection = null;
   if (folder.equals("")) {
    names = FileSystemRegistry.listRoots();
   } else {
    connection = (FileConnection)Connector.open("file:///"+folder,Connector.READ);
    names = connection.list();
   }
   Vector list = new Vector();
   while (names.hasMoreElements()) {
    list.addElement(names.nextElement());
   }
   // It stays null for the root listing, which opens no connection.
   if (connection!=null) {
    connection.close();
   }
   String[] array = new String[list.size()];
   list.copyInto(array);
   return array;
  } catch (Exception e) {
   // Any failure, such as a folder deleted since it was listed, gives null.
   return null;
  }
 }

 // Parent folder, e.g. "c/music/" gives "c/"; a root gives the literal "" that Renamer compares with
 static String parent(String folder) {
  // Searching from length-2 skips the folder's own trailing "/", e.g. "c/music/" searches from 6,
  // finds 1 and gives "c/". For "c/" or "" nothing is found.
  int index = folder.lastIndexOf('/',folder.length()-2);
  return index<0?"":folder.substring(0,index+1);
 }

 // Renames the file at path to newName in the same folder; a failed rename leaves it as it was
 static void rename(String path, String newName) {
  try {
   FileConnection connection = (FileConnection)Connector.open("file:///"+path,Connector.READ_WRITE);
   // Takes a bare name, not a path.
   connection.rename(newName);
   connection.close();
  } catch (Exception e) {
  }
 }
}
