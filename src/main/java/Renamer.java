/*
 * A MIDlet for batch file renaming that browses folders, lets the user mark files, and then
 * numbers them, appends an extension, strips the extension or swaps one extension for another.
 * commandAction dispatches on the static screen code in state and on the priority of the command
 * fired, updates state, and then calls showCurrent, which builds or shows the screen for that
 * code. The marked list in fileList is shared by all the rename actions, which read its flags and
 * names. The extension list and the last folder are read from record stores at start-up and
 * written back in destroyApp.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every screen sends its commands to this one listener, which tells them apart by integer priority
 * and not by label, so priorities must stay distinct on each screen.
 */
public class Renamer extends MIDlet implements CommandListener{

 static Display display;
 static List fileList;
 static List mainMenu;
 static List extensionList;
 static String currentFolder = "";
 static String newPath;
 static String selectedName;
 static String baseName;
 static String suffix;
 static TextBox newExtensionBox;
 static Form aboutForm;
 static Form settingsForm;
 static Form renameForm;
 static Alert confirmAlert;
 static Command toggleCommand;
 static ChoiceGroup oldExtChoice;
 static ChoiceGroup newExtChoice;
 static Vector extensions = new Vector();
 /**
  * Screen codes: 0 file browser, 1 numbered rename settings, 2 about, 3 action menu, 4 extension
  * list for appending, 5 new extension entry, 6 delete confirmation, 7 extension swap form.
  */
 static int state;
 /**
  * Holds 4 or 7, the screen that the new extension box goes back to after an add or a back.
  */
 static int returnState;
 /**
  * Set to the number of digits typed as the start number, so "007" pads every number to three
  * digits.
  */
 static int numWidth;
 static int startNumber;
 /**
  * Decides whether numbered renames carry the old extension over; the toggle command's label
  * starts with "+" or "-" to show it.
  */
 static boolean keepExtension = true;

 public Renamer() {
  display = Display.getDisplay(this);
  toggleCommand = new Command((keepExtension?"+":"-")+" Eski kengaytirilgan",Command.ITEM,2);
  aboutForm = new Form("Dastur haqida");
  aboutForm.append("Bu dastur orqali siz fayllarni nomini o'zgartirishingiz, o'chirishingiz vahokazolarni amalga oshirishingiz mumkin bo'ladi.\n"+
   "Dastur tarjimoni:\nSampleTranslator\n"+
   "Sayt:\nrenamer-site.example");
  aboutForm.addCommand(new Command("Orqaga",Command.BACK,1));
  aboutForm.setCommandListener(this);
  mainMenu = createList("Jarayon");
  mainMenu.append("(Y.Q) Nomlash",null);
  mainMenu.append("Qo'shish (kengaygan)",null);
  mainMenu.append("O'chirish (kengaygan)",null);
  mainMenu.append("Yozish (kengaygan)",null);
  mainMenu.addCommand(new Command("Orqaga",Command.BACK,1));
  settingsForm = new Form("Sozlamalar");
  settingsForm.append(new TextField("Boshlanish ismi","",255,TextField.ANY));
  settingsForm.append(new TextField("Boshlanish raqami","1",9,TextField.NUMERIC));
  settingsForm.append(new TextField("Tugash ismi","",255,TextField.ANY));
  settingsForm.addCommand(new Command("Nomlash",Command.OK,0));
  settingsForm.addCommand(new Command("Orqaga",Command.BACK,1));
  settingsForm.addCommand(toggleCommand);
  settingsForm.setCommandListener(this);
  // Fills the extensions vector before any list or choice group is built from it.
  loadExtensions();
  extensionList = createList("Kengaytirilgan");
  extensionList.addCommand(new Command("Orqaga",Command.BACK,1));
  extensionList.addCommand(new Command("Yangi",Command.SCREEN,2));
  extensionList.addCommand(new Command("O'chirish",Command.CANCEL,3));
  newExtensionBox = new TextBox("Kengaytirilgan yangi ","",20,TextField.URL);
  newExtensionBox.addCommand(new Command("Qo'shish",Command.OK,0));
  newExtensionBox.addCommand(new Command("Orqaga",Command.BACK,1));
  newExtensionBox.setCommandListener(this);
  confirmAlert = new Alert("","Siz rostdan ham belgilangan fayl(lar)ni o'chirasizmi?",null,AlertType.CONFIRMATION);
  confirmAlert.addCommand(new Command("Ha",Command.OK,0));
  confirmAlert.addCommand(new Command("Yo'q",Command.BACK,1));
  confirmAlert.setCommandListener(this);
  renameForm = new Form("Yozish (kengaygan)");
  renameForm.addCommand(new Command("Nomlash",Command.OK,0));
  renameForm.addCommand(new Command("Orqaga",Command.BACK,1));
  renameForm.addCommand(new Command("Yangi",Command.SCREEN,2));
  renameForm.setCommandListener(this);
 }

 // Decodes two bytes per char, high byte first
 static String bytesToString(byte[] bytes) {
  // An odd byte count drops the last byte, since the division truncates.
  char[] chars = new char[bytes.length/2];
  int k = 0;
  for (int i=0 ; i<chars.length ; i++) {
   // The high byte is not masked, but the cast to char keeps only the low 16 bits, so bytes 0x04
   // and 0x10 still give the char 0x0410.
   chars[i] = (char)((bytes[k++] << 8) + (bytes[k++] & 0xff));
  }
  return new String(chars);
 }

 // Encodes each char as two bytes, high byte first
 static byte[] stringToBytes(String str) {
  char[] chars = str.toCharArray();
  // Two bytes per char, so every stored record has an even length, as bytesToString expects.
  byte[] bytes = new byte[chars.length*2];
  int k = 0;
  for (int i=0 ; i<chars.length ; i++) {
   bytes[k++] = (byte)((chars[i] >> 8) & 0x00ff);
   bytes[k++] = (byte)(chars[i] & 0x00ff);
  }
  return bytes;
 }

 // Siemens phones get the standard select command, others a custom one
 static void addSelectCommand(List selist){
  try {
   // Whether this vendor class can be loaded decides which select command the list gets.
   Class.forName("com.siemens.mp.ui.Image");
   selist.addCommand(List.SELECT_COMMAND);
  } catch (ClassNotFoundException e) {
   Command selCommand = new Command("Kirish",Command.OK,0);
   selist.addCommand(selCommand);
   selist.setSelectCommand(selCommand);
  }
 }

 // Index of the last dot after the first character, or -1
 static int lastDotIndex(String str) {
  int lastIndex = -1;
  while (true) {
   // The search starts at index 1 at least, so a leading dot as in ".profile" is never taken as
   // the extension dot; "a.b.mp3" finds 1, then 3, and returns 3.
   int newIndex = str.indexOf(".",Math.max(lastIndex+1,1));
   // indexOf gives -1 when nothing is found; any hit is at least 1 because of the start index.
   if (newIndex>0) {
    lastIndex = newIndex;
   } else {
    break;
   }
  }
  return lastIndex;
 }

 static void loadExtensions() {
  try {
   // With false, a store that does not exist yet throws, and the vector stays empty; record ids
   // are read from 1 up to the count, which matches the way destroyApp recreates the store.
   RecordStore extensionStore = RecordStore.openRecordStore("Extentions",false);
   int numRecords = extensionStore.getNumRecords();
   for (int i=1 ; i<=numRecords ; i++) {
    extensions.addElement(bytesToString(extensionStore.getRecord(i)));
   }
   extensionStore.closeRecordStore();
  } catch (Exception e) {
  }
 }

 /**
  * Every list made here is IMPLICIT, listens through this MIDlet and has a select command of
  * priority 0 when the custom command is used.
  */
 final List createList(String title){
  List list = new List(title,List.IMPLICIT);
  list.setCommandListener(this);
  addSelectCommand(list);
  return list;
 }

 // Pads the number with leading zeros up to numWidth digits
 static String padNumber(int number){
  String numStr = ""+number;
  // With numWidth 3, the number 7 becomes "007"; a number already longer than the width, such as
  // 1000, is left as it is.
  while (numStr.length() < numWidth) {
   numStr = "0"+numStr;
  }
  return numStr;
 }

 final void showCurrent() {
  switch (state) {
  // State 0 always builds a fresh browse list, which drops the marked list, so the rename actions
  // must run before the code returns here.
  case 0: fileList = createList("Faylga kirish");
          showFileList();
          break;
  case 1: display.setCurrent(settingsForm);
          break;
  case 2: display.setCurrent(aboutForm);
          break;
  case 3: display.setCurrent(mainMenu);
          break;
  // Rebuilt from the vector on each visit, so additions and deletions show at once.
  case 4: extensionList.deleteAll();
          for (int i=0 ; i<extensions.size() ; i++){
           extensionList.append((String)extensions.elementAt(i),null);
          }
          display.setCurrent(extensionList);
          break;
  case 5: display.setCurrent(newExtensionBox);
          break;
  case 6: display.setCurrent(confirmAlert);
          break;
  // Both choice groups are recreated in vector order, so each selected index matches a vector
  // entry.
  case 7: renameForm.deleteAll();
          oldExtChoice = new ChoiceGroup("Eski kengaytirilgan",ChoiceGroup.POPUP);
          newExtChoice = new ChoiceGroup("Kengaytirilgan yangi ",ChoiceGroup.POPUP);
          for (int i=0 ; i<extensions.size() ; i++){
           oldExtChoice.append((String)extensions.elementAt(i),null);
           newExtChoice.append((String)extensions.elementAt(i),null);
          }
          renameForm.append(oldExtChoice);
          renameForm.append(newExtChoice);
          display.setCurrent(renameForm);
          break;
  }
 }

 final void showFileList() {
  // Priority 1 goes to the parent folder, 2 marks all files, 98 shows the about form, 99 exits;
  // selecting an entry comes in with priority 0.
  fileList.addCommand(new Command("Orqaga",Command.BACK,1));
  fileList.addCommand(new Command("Hammasini belgilash",Command.OK,2));
  fileList.addCommand(new Command("Dastur haqida",Command.ITEM,98));
  fileList.addCommand(new Command("Chiqish",Command.ITEM,99));
  loadFiles();
  display.setCurrent(fileList);
 }

 // Falls back to the parent folder while the current one can't be listed
 final void loadFiles(){
  try{
   String[] fileArray = FileAccess.list(currentFolder);
   // Climbs one folder at a time and calls itself until a listing comes back or the root "" is
   // reached.
   if (fileArray==null&&currentFolder!=""){
    currentFolder = FileAccess.parent(currentFolder);
    loadFiles();
   } else {
    // Folder entries end with "/", which the command handlers use to tell folders from files.
    for (int i = 0 ; i < fileArray.length ; i++){
    fileList.append(fileArray[i],null);
    }
   }
  } catch (Exception e){
  }
 }

 public void startApp() {
  try {
   // With false, a first run finds no store, and the catch starts browsing at the root "".
   RecordStore lastFolderStore = RecordStore.openRecordStore("LastFolder",false);
   currentFolder = bytesToString(lastFolderStore.getRecord(1));
   lastFolderStore.closeRecordStore();
  } catch (Exception e) {
   currentFolder = "";
  }
  showCurrent();
 }

 public void pauseApp() {
 }

 public void destroyApp(boolean unconditional) {
  try {
   // The store is deleted and rebuilt so that it only ever holds the single record 1 that startApp
   // reads.
   RecordStore.deleteRecordStore("LastFolder");
  } catch (Exception e) {
  }
  if (currentFolder!="") {
   try {
    RecordStore lastFolderStore = RecordStore.openRecordStore("LastFolder",true);
    byte[] currentFolderBytes = stringToBytes(currentFolder);
    // The length is two bytes per char, which is the whole array from stringToBytes.
    lastFolderStore.addRecord(currentFolderBytes,0,currentFolder.length()*2);
    lastFolderStore.closeRecordStore();
   } catch (Exception e) {
   }
  }
  try {
   // Rewriting the whole store keeps record ids running from 1 to n, the range loadExtensions
   // reads.
   RecordStore.deleteRecordStore("Extentions");
  } catch (Exception e) {
  }
  try {
   RecordStore extensionStore = RecordStore.openRecordStore("Extentions",true);
   for (int i=0 ; i<extensions.size() ; i++) {
    byte[] currentExtension = stringToBytes((String)extensions.elementAt(i));
    extensionStore.addRecord(currentExtension,0,currentExtension.length);
   }
   extensionStore.closeRecordStore();
  } catch (Exception e) {
  }
  notifyDestroyed();
 }

 public void commandAction(Command command, Displayable displayable){
  // Within the current state, the priority of the command chooses the action.
  int priority = command.getPriority();
  switch (state) {
  // On an empty list getSelectedIndex is -1, getString throws, and selectedName becomes "".
  case 0: try {
           selectedName = fileList.getString(fileList.getSelectedIndex());
          } catch (Exception e) {
           selectedName = "";
          }
          switch (priority) {
           // Folder entries end with "/", so joining them builds the child path, for example "a/"
           // and "b/" give "a/b/".
           case 0: newPath = currentFolder+selectedName;
                   if (selectedName.endsWith("/")){
                    currentFolder = newPath;
                    // The break leaves state at 0, so showCurrent lists the newly entered folder.
                    break;
                   }
                   // selecting a file opens the multiple selection list
           case 2: int selectedIndex = fileList.getSelectedIndex();
                   // The MULTIPLE list is loaded from the same folder, so its indices line up with
                   // the browse list the selection came from.
                   fileList = new List("Belgilash",List.MULTIPLE);
                   // Priority 4 opens the action menu; priority 3 has no case in state 0, so it
                   // just rebuilds the browse list and drops the marks.
                   fileList.addCommand(new Command("Jarayon",Command.SCREEN,4));
                   fileList.addCommand(new Command("Orqa",Command.BACK,3));
                   fileList.setCommandListener(this);
                   loadFiles();
                   if (priority==2){
                    // Mark all sets only files; entries ending in "/" are folders and stay
                    // unmarked.
                    for (int i=0 ; i<fileList.size() ; i++){
                     if (!fileList.getString(i).endsWith("/")){
                      fileList.setSelectedIndex(i,true);
                     }
                    }
                   } else if (selectedIndex>=0) {
                    // On the fall-through from priority 0, selectedIndex is the entry just chosen;
                    // on an empty list it is -1 and nothing is marked.
                    fileList.setSelectedIndex(selectedIndex,true);
                   }
                   display.setCurrent(fileList);
                   return;
           // At the root there is no parent, so back does nothing and the screen is not redrawn.
           case 1: if (currentFolder.equals("")) return;
                   currentFolder = FileAccess.parent(currentFolder);
                   break;
           case 4: state = 3;
                   break;
           case 98: state = 2;
                    break;
           case 99: destroyApp(true);
                    return;
          }
          break;
  case 1: switch (priority) {
           // The form fields are read by position: 0 is the prefix, 1 the start number, 2 the
           // suffix.
           case 0: baseName = ((TextField)settingsForm.get(0)).getString();
                   String startNumberStr = ((TextField)settingsForm.get(1)).getString();
                   suffix = ((TextField)settingsForm.get(2)).getString();
                   // An empty start number leaves the form open; the width is taken from the typed
                   // text, so leading zeros count.
                   numWidth = startNumberStr.length();
                   if (startNumberStr.length()==0) return;
                   startNumber = Integer.parseInt(startNumberStr);
                   // fileList is the marked list from state 0, and its flags line up with its
                   // entries by index.
                   boolean[] selectedFiles = new boolean[fileList.size()];
                   fileList.getSelectedFlags(selectedFiles);
                   for (int i=0 ; i<selectedFiles.length ; i++){
                    // Only the source gets the folder prefix; for example, prefix "img", start
                    // "01" and an empty suffix turn "a.jpg" into "img01.jpg", then "b.jpg" into
                    // "img02.jpg".
                    if (selectedFiles[i]&&!fileList.getString(i).endsWith("/")){
                     String oldName = fileList.getString(i);
                     String extension;
                     try {
                      // With keepExtension set, the extension keeps its dot, e.g. "a.b.mp3" gives
                      // ".mp3"; a name with no dot makes substring(-1) throw and falls back to "".
                      extension = keepExtension?oldName.substring(lastDotIndex(oldName),oldName.length()):"";
                     } catch (Exception e) {
                      extension = "";
                     }
                     // Each renamed file takes the next number, whatever rows lie between them.
                     FileAccess.rename(currentFolder+fileList.getString(i)
                      ,baseName+padNumber(startNumber++)+suffix+extension);
                    }
                   }
                   state = 0;
                   break;
           case 1: state = 3;
                   break;
           // A command's label cannot change, so the toggle is removed and rebuilt with the new
           // sign; the return keeps the form on screen.
           case 2: keepExtension = !keepExtension;
                   settingsForm.removeCommand(toggleCommand);
                   toggleCommand = new Command((keepExtension?"+":"-")+" Eski kengaytirilgan",Command.ITEM,2);
                   settingsForm.addCommand(toggleCommand);
                   return;
          }
          break;
  // Any command on the about form goes back to the existing list without reloading it.
  case 2: state = 0;
          display.setCurrent(fileList);
          return;
  case 3: switch (priority) {
           // The menu rows map in order to the settings form, the extension list, the delete
           // confirmation and the swap form.
           case 0: int selectedIndex = mainMenu.getSelectedIndex();
                   switch (selectedIndex) {
                    case 0: state = 1;
                            break;
                    case 1: state = 4;
                            break;
                    case 2: state = 6;
                            break;
                    case 3: state = 7;
                   }
                   break;
           // Goes back to the marked list as it stands, so the marks survive a visit to the menu.
           case 1: state = 0;
                   display.setCurrent(fileList);
                   return;
          }
          break;
  case 4: switch (priority) {
           case 0: try {
                    // baseName is reused here to hold the chosen extension.
                    baseName = extensionList.getString(extensionList.getSelectedIndex());
                    boolean[] selectedFiles = new boolean[fileList.size()];
                    fileList.getSelectedFlags(selectedFiles);
                    for (int i=0 ; i<selectedFiles.length ; i++){
                     if (selectedFiles[i]&&!fileList.getString(i).endsWith("/")){
                      // The extension is added after the whole name, so "song" becomes "song.mp3"
                      // and "a.wav" becomes "a.wav.mp3".
                      FileAccess.rename(currentFolder+fileList.getString(i)
                       ,fileList.getString(i)+"."+baseName);
                     }
                    }
                   } catch (Exception e){
                   }
                   state = 0;
                   break;
           case 1: state = 3;
                   break;
           // Remembers state 4 so the new extension box comes back to this list.
           case 2: returnState = state;
                   state = 5;
                   break;
           // Only the vector changes here; showCurrent then rebuilds the list from it.
           case 3: if (extensions.size()>0) extensions.removeElementAt(extensionList.getSelectedIndex());
          }
          break;
  case 5: switch (priority) {
           case 0: String newItem = newExtensionBox.getString();
                   // A leading dot is dropped, because the other actions add the dot themselves;
                   // empty input keeps the box open.
                   if (newItem.startsWith(".")){
                    newItem = newItem.substring(1,newItem.length());
                   }
                   if (newItem.length()>0){
                    extensions.addElement(newItem);
                   } else {
                    return;
                   }
           // After an add, control falls through to here, so both add and back return to the
           // screen saved in returnState.
           case 1: state = returnState;
          }
          break;
  case 6: switch (priority) {
           case 0: boolean[] selectedFiles = new boolean[fileList.size()];
                   fileList.getSelectedFlags(selectedFiles);
                   for (int i=0 ; i<selectedFiles.length ; i++){
                    // Only marked files whose name has a dot after the first character are
                    // changed.
                    if (selectedFiles[i]&&!fileList.getString(i).endsWith("/")&&lastDotIndex(fileList.getString(i))>0){
                     // The name is cut just before its last dot, e.g. "a.b.txt" becomes "a.b"; a
                     // name with no dot has no extension and is left as it is.
                     String fileName = fileList.getString(i).substring(0,lastDotIndex(fileList.getString(i)));
                     // The new name carries no folder; only the source path is built from
                     // currentFolder.
                     FileAccess.rename(currentFolder+fileList.getString(i),fileName);
                    }
                   }
                   state = 0;
                   break;
           case 1: state = 3;
          }
          break;
  case 7: switch (priority) {
           // With no extensions saved there is nothing to choose, so the form stays open.
           case 0: if (oldExtChoice.size()==0) return;
                   // When the list is not empty, both popups show a selection, so these indices
                   // point at vector entries.
                   String oldExtension = oldExtChoice.getString(oldExtChoice.getSelectedIndex());
                   String newExtension = newExtChoice.getString(newExtChoice.getSelectedIndex());
                   boolean[] selectedFiles = new boolean[fileList.size()];
                   fileList.getSelectedFlags(selectedFiles);
                   for (int i=0 ; i<selectedFiles.length ; i++){
                    // The name must end with a dot and the old extension, so "xmp3" does not match "mp3".
                    if (selectedFiles[i]&&!fileList.getString(i).endsWith("/")&&fileList.getString(i).endsWith("."+oldExtension)){
                     // Everything up to and including the last dot is kept, e.g. "tune.wav" with
                     // "mp3" gives "tune.mp3".
                     String fileName = fileList.getString(i).substring(0,lastDotIndex(fileList.getString(i))+1)+newExtension;
                     FileAccess.rename(currentFolder+fileList.getString(i),fileName);
                    }
                   }
                   state = 0;
                   break;
           case 1: state = 3;
                   break;
           // Remembers state 7 so the swap form is rebuilt with the new extension after an add.
           case 2: returnState = state;
                   state = 5;
          }
          break;
  }
  // Each branch that did not return ends here, and the screen for the new or unchanged state is
  // shown.
  showCurrent();
 }
}
