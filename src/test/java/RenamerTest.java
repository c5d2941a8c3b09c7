/*
 * Drives the Renamer MIDlet in MicroEmulator's headless phone and checks its screens and the files
 * it leaves on the emulated memory card, which is a real folder under target/home. Each test lays
 * out its own folder under c/, sets Renamer's static folder and state to show it, then presses
 * commands by priority. Every press ends with settle, because Renamer shows screens through the
 * display's event queue and an assertion made too early would see the old screen. Renamer's static
 * fields, such as the extension list, are not reset between tests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives Renamer in MicroEmulator's headless phone, with the memory card under target/home
public class RenamerTest {
 /**
  * Root of the emulated file system: the phone path "c/x" is the file card/c/x.
  */
 static File card;
 /**
  * The running MIDlet, set by launch and replaced on each relaunch.
  */
 static Renamer app;

 @BeforeClass
 public static void start() throws Exception {
  File home = new File("target/home").getAbsoluteFile();
  // Deleting home first gives every run an empty card and no saved record stores.
  delete(home);
  // Must be set before launch, since card is taken under this home and the tests read files there.
  System.setProperty("user.home",home.getPath());
  card = new File(home,".microemulator/filesystem");
  launch();
 }

 // Starts the MIDlet as the phone does, with record stores kept on disk between starts
 static void launch() throws Exception {
  // Cleared so the wait below sees the display of this start, not one left from an earlier launch.
  Renamer.display = null;
  Headless.main(new String[]{"--usesystemclassloader","--rms","file","--impl","org.microemu.cldc.file.FileSystem","Renamer"});
  // Polls at most 100 times 100 ms, about 10 seconds; on timeout it goes on and the next
  // assertions fail.
  for (int i=0 ; i<100 && !(Renamer.display!=null && Renamer.display.getCurrent() instanceof List) ; i++) {
   Thread.sleep(100);
  }
  app = (Renamer)MIDletBridge.getCurrentMIDlet();
 }

 static void delete(File file) {
  // listFiles gives null for a plain file or a missing path, so the loop is skipped and only the
  // delete runs.
  File[] inside = file.listFiles();
  for (int i=0 ; inside!=null && i<inside.length ; i++) {
   delete(inside[i]);
  }
  file.delete();
 }

 // Lays out c/folder/ on the card (a name ending in "/" is a folder) and shows it as a start does
 static void open(String folder, String[] names) throws Exception {
  File dir = new File(card,"c/"+folder);
  dir.mkdirs();
  for (int i=0 ; i<names.length ; i++) {
   File file = new File(dir,names[i]);
   // new File drops the trailing "/", so "sub/" becomes the folder sub.
   if (names[i].endsWith("/")) file.mkdir(); else file.createNewFile();
  }
  // For "browse" this shows "c/browse/", the path form FileAccess takes.
  show("c/"+folder+"/");
 }

 static void show(String path) {
  Renamer.state = 0;
  Renamer.currentFolder = path;
  app.showCurrent();
  settle();
 }

 static String onDisk(String folder) {
  // Folders come back without "/", e.g. "sub"; sorting makes the result independent of listing
  // order.
  String[] names = new File(card,"c/"+folder).list();
  Arrays.sort(names);
  return Arrays.toString(names);
 }

 // The phone tells commands apart only by priority
 static void press(int priority) {
  // The label is empty because only the priority is matched.
  app.commandAction(new Command("",Command.SCREEN,priority),Renamer.display.getCurrent());
  settle();
 }

 // The phone shows a screen from its event queue; this waits until the queue has got that far
 static void settle() {
  final CountDownLatch done = new CountDownLatch(1);
  // callSerially runs after the events already queued, so the count down marks that they are done.
  Renamer.display.callSerially(new Runnable() {
   public void run() {
    done.countDown();
   }
  });
  try {
   // After 5 seconds, or on interrupt, it goes on without failing.
   done.await(5,TimeUnit.SECONDS);
  } catch (InterruptedException e) {
  }
 }

 static int row(Choice choice, String name) {
  for (int i=0 ; i<choice.size() ; i++) {
   if (choice.getString(i).equals(name)) return i;
  }
  // Throws, so a call whose result is unused still asserts that the name is shown.
  throw new AssertionError(name+" is not listed");
 }

 static void choose(Choice choice, String name) {
  // On a multiple-choice list this marks the row; on other lists it moves the selection there.
  choice.setSelectedIndex(row(choice,name),true);
 }

 static String title() {
  return Renamer.display.getCurrent().getTitle();
 }

 // Marks every file of the folder shown and opens the menu row of "Jarayon"
 static void menu(int menuRow) {
  press(2);
  press(4);
  // Rows used here: 0 opens the settings form, 1 the extension list, 2 an alert, 3 the old/new
  // extension screen.
  Renamer.mainMenu.setSelectedIndex(menuRow,true);
  press(0);
 }

 static void type(String text) {
  // Sets the text, then priority 0 confirms it.
  Renamer.newExtensionBox.setString(text);
  press(0);
 }

 @Test
 public void browse() throws Exception {
  open("browse",new String[]{"a.txt","sub/"});
  show("");
  assertEquals("Faylga kirish",title());
  choose(Renamer.fileList,"c/");
  press(0);
  choose(Renamer.fileList,"browse/");
  press(0);
  assertEquals("c/browse/",Renamer.currentFolder);
  row(Renamer.fileList,"a.txt");
  row(Renamer.fileList,"sub/");
  press(1);
  assertEquals("c/",Renamer.currentFolder);
  press(1);
  assertEquals("",Renamer.currentFolder);
  // The root listing holds "e/" as well as "c/".
  row(Renamer.fileList,"e/");
  Object roots = Renamer.display.getCurrent();
  press(1);
  // Going back from the top keeps the same screen object.
  assertSame(roots,Renamer.display.getCurrent());
 }

 @Test
 public void folderThatCannotBeListedFallsBackToParent() throws Exception {
  open("gone",new String[]{"a.txt","sub/"});
  choose(Renamer.fileList,"sub/");
  // Removed after the list is shown, so entering it finds nothing to list.
  new File(card,"c/gone/sub").delete();
  press(0);
  assertEquals("c/gone/",Renamer.currentFolder);
  assertEquals(1,Renamer.fileList.size());
  assertEquals("a.txt",Renamer.fileList.getString(0));
 }

 @Test
 public void markFiles() throws Exception {
  open("mark",new String[]{"a.txt","b.txt","sub/"});
  choose(Renamer.fileList,"b.txt");
  press(0);
  assertEquals("Belgilash",title());
  assertTrue(Renamer.fileList.isSelected(row(Renamer.fileList,"b.txt")));
  assertFalse(Renamer.fileList.isSelected(row(Renamer.fileList,"a.txt")));
  // Priority 3 leaves marking; 2 then marks every file but no folder, and 4 opens the main menu.
  press(3);
  assertEquals("Faylga kirish",title());
  press(2);
  assertTrue(Renamer.fileList.isSelected(row(Renamer.fileList,"a.txt")));
  assertTrue(Renamer.fileList.isSelected(row(Renamer.fileList,"b.txt")));
  assertFalse(Renamer.fileList.isSelected(row(Renamer.fileList,"sub/")));
  press(4);
  assertSame(Renamer.mainMenu,Renamer.display.getCurrent());
 }

 @Test
 public void about() throws Exception {
  open("about",new String[]{});
  press(98);
  assertEquals("Dastur haqida",title());
  press(1);
  assertEquals("Faylga kirish",title());
 }

 @Test
 public void numberedRenameCountsOnlyRenamedFiles() throws Exception {
  open("number",new String[]{"a.mp3","b.mp3","c.mp3","sub/"});
  menu(0);
  assertEquals("Sozlamalar",title());
  // The middle file of the listed three stays unmarked, so rows lie between the two marked ones.
  List marked = Renamer.fileList;
  int files = 0;
  String skipped = null;
  for (int i=0 ; i<marked.size() ; i++) {
   // Post-increment compares 0 for the first file and 1 for the second, so only the second file
   // listed is unmarked.
   if (!marked.getString(i).endsWith("/") && files++==1) {
    skipped = marked.getString(i);
    marked.setSelectedIndex(i,false);
   }
  }
  ((TextField)Renamer.settingsForm.get(0)).setString("trk");
  ((TextField)Renamer.settingsForm.get(1)).setString("07");
  ((TextField)Renamer.settingsForm.get(2)).setString("-x");
  press(0);
  // The two marked files get 07 and 08, two digits kept, with prefix and suffix and the old
  // extension; the skipped file keeps its name.
  String[] expected = {skipped,"sub","trk07-x.mp3","trk08-x.mp3"};
  Arrays.sort(expected);
  assertEquals(Arrays.toString(expected),onDisk("number"));
  assertEquals("Faylga kirish",title());
 }

 @Test
 public void numberingSettingsBranches() throws Exception {
  open("settings",new String[]{"song.mp3"});
  menu(0);
  ((TextField)Renamer.settingsForm.get(0)).setString("n");
  ((TextField)Renamer.settingsForm.get(1)).setString("");
  ((TextField)Renamer.settingsForm.get(2)).setString("");
  // With the number empty nothing is renamed and the form stays.
  press(0);
  assertEquals("Sozlamalar",title());
  assertEquals("[song.mp3]",onDisk("settings"));
  press(2);
  assertEquals("- Eski kengaytirilgan",Renamer.toggleCommand.getLabel());
  ((TextField)Renamer.settingsForm.get(1)).setString("5");
  press(0);
  // With the toggle at "-", song.mp3 with n and 5 becomes n5, with no extension.
  assertEquals("[n5]",onDisk("settings"));
  menu(0);
  press(2);
  // The label shows the toggle state is kept from the last run of the form.
  assertEquals("+ Eski kengaytirilgan",Renamer.toggleCommand.getLabel());
  press(1);
  assertSame(Renamer.mainMenu,Renamer.display.getCurrent());
 }

 @Test
 public void addExtension() throws Exception {
  open("add",new String[]{"song","clip"});
  menu(1);
  assertEquals("Kengaytirilgan",title());
  press(2);
  // The leading dot is dropped: ".ogg" is listed as "ogg", and the two files without an extension
  // get ".ogg".
  type(".ogg");
  assertEquals("Kengaytirilgan",title());
  choose(Renamer.extensionList,"ogg");
  press(0);
  assertEquals("[clip.ogg, song.ogg]",onDisk("add"));
 }

 @Test
 public void extensionBoxAndRemoval() throws Exception {
  open("box",new String[]{"song"});
  menu(1);
  press(2);
  type("");
  // Empty text keeps the box shown; priority 1 then cancels it.
  assertSame(Renamer.newExtensionBox,Renamer.display.getCurrent());
  press(1);
  assertEquals("Kengaytirilgan",title());
  press(2);
  type("tmp");
  choose(Renamer.extensionList,"tmp");
  press(3);
  assertFalse(Renamer.extensions.contains("tmp"));
  // The removed row goes from both the vector and the list, so their sizes match.
  assertEquals(Renamer.extensions.size(),Renamer.extensionList.size());
  press(1);
  assertSame(Renamer.mainMenu,Renamer.display.getCurrent());
 }

 @Test
 public void deleteExtension() throws Exception {
  open("delete",new String[]{"a.b.txt","c.mp3","notes","sub.d/"});
  menu(2);
  assertTrue(Renamer.display.getCurrent() instanceof Alert);
  // Priority 1 cancels the alert and nothing on disk changes.
  press(1);
  assertSame(Renamer.mainMenu,Renamer.display.getCurrent());
  assertEquals("[a.b.txt, c.mp3, notes, sub.d]",onDisk("delete"));
  press(0);
  press(0);
  // Only the last extension goes: a.b.txt becomes a.b, notes has none, and the folder sub.d is
  // left alone.
  assertEquals("[a.b, c, notes, sub.d]",onDisk("delete"));
  assertEquals("Faylga kirish",title());
 }

 @Test
 public void swapExtension() throws Exception {
  open("swap",new String[]{"a.wav","b.wav","c.txt"});
  menu(3);
  assertEquals("Yozish (kengaygan)",title());
  press(2);
  type("wav");
  press(2);
  type("mp3");
  assertEquals("Yozish (kengaygan)",title());
  choose(Renamer.oldExtChoice,"wav");
  choose(Renamer.newExtChoice,"mp3");
  press(0);
  // Only files with the old extension are renamed; c.txt stays.
  assertEquals("[a.mp3, b.mp3, c.txt]",onDisk("swap"));
 }

 @Test
 public void exitAndResume() throws Exception {
  open("resume",new String[]{"a.txt"});
  Renamer.extensions.addElement("zip");
  String saved = Renamer.extensions.toString();
  // Priority 99 exits; record stores are kept on disk, so the next start reads back the folder and
  // the extensions.
  press(99);
  // A phone starts each run in a new VM, with the static list empty.
  Renamer.extensions.removeAllElements();
  launch();
  assertEquals("c/resume/",Renamer.currentFolder);
  assertEquals("a.txt",Renamer.fileList.getString(0));
  assertEquals(saved,Renamer.extensions.toString());
 }
}
