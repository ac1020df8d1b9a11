/*
 * Drives the file explorer end to end under Robolectric, on a real folder tree T that each test
 * rebuilds under the emulated external storage. The Phone rule and the Explorer helper open
 * screens, tap rows and wait for work running off the main thread. FileService's shared local
 * config is read back to check favourites, history, sort and view settings. Before each test,
 * tree() writes the files, starts the services and fixes the sort to ascending name, so every
 * expected list has a fixed order. Private helpers build zips, click dialog buttons, run menu
 * actions on a selection and drive the file picker.
 */
package com.synolio.ezFileManager.explorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The explorer's jobs, each from its screen, on a tree T of real files.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * JUnit rule that wraps every test; it supplies the services, waits and dialog lookups that
     * the helpers below rely on.
     */
    @org.junit.Rule
    public final Phone phone = new Phone();
    /**
     * Root of the test tree, a folder named T directly under external storage; every path in the
     * tests is resolved against it.
     */
    private File t;

    /**
     * Runs before each test, so every test starts from the same files and the same sort.
     */
    @Before
    public void tree() throws Exception {
        t = new File(Environment.getExternalStorageDirectory(), "T");
        // mkdirs creates T and T/sub together, so the writes below find their parent folders.
        new File(t, "sub").mkdirs();
        write("a.txt", "hello world!");
        write("sub/b.txt", "bee");
        write("song.mp3", "mp3");
        write("x.torrent", "d4:infode");
        // A dot-file with empty content; the listings never include it, which is how hidden files
        // are checked.
        write(".hidden", "");
        // Started only after the files exist, and before the config is touched, because
        // FileService.getInstance() is used right after.
        phone.startServices();
        // Ascending name keeps folders first and sorts names without regard to case: "sub" comes
        // before "U", and "song.mp3" before "T.zip", although a plain character compare would put
        // the capitals first.
        FileService.getInstance().getLocalFileConfig().putGridSortType(GRID_SORT_TYPE.ASC_NAME);
    }

    /**
     * Writes text as the whole content of a file under T; the parent folder must already exist,
     * because Files.write does not create it.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(t, path);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void browsesFoldersFirstWithoutHiddenFilesAndComesBack() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        // Folders come first and .hidden is left out, which gives the four names in this order.
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The path bar is looked up inside the current fragment's view, under innerGridView.
        RelativeLayout bar = (RelativeLayout) explorer.activity.getCurrentAFragment().getView().findViewById(R.id.innerGridView);
        // The view with id 0 in that bar is expected to be a Button labelled with the opened
        // folder's name, "T".
        assertEquals("T", ((Button) bar.findViewById(0)).getText().toString());

        // Tapping a folder row opens it; only b.txt is inside.
        explorer.tap("sub");
        explorer.shows("b.txt");
        // Back leaves sub and shows T again with the same order.
        explorer.activity.onBackPressed();
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
    }

    @Test
    public void opensAFileInAnotherAppAndRemembersIt() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The first call empties any intent left over from startup, so the next call returns the
        // one this tap produces.
        Phone.nextActivity();
        explorer.tap("a.txt");
        Intent view = Phone.nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type comes from the .txt extension.
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(t, "a.txt")), view.getData());
        // Opening a file adds its full path to the local history list.
        assertTrue(FileService.getInstance().getLocalFileConfig().getLocalHistoryList().contains(new File(t, "a.txt").getPath()));

        // A .torrent is not passed to another app: it goes to this app's MainActivity with the
        // file's uri.
        explorer.tap("x.torrent");
        Intent torrent = Phone.nextActivity();
        assertEquals(MainActivity.class.getName(), torrent.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(t, "x.torrent")), torrent.getData());

        // checkActivities(true) makes Robolectric's startActivity throw when no activity matches,
        // so the mp3 tap hits the no-app case and shows a toast.
        org.robolectric.Shadows.shadowOf(Phone.app()).checkActivities(true);
        explorer.tap("song.mp3");
        assertEquals("No app can open this file.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a zip at the given path with one entry per name, in the order given.
     */
    private void zip(File zip, String... entries) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                // Entries ending in "/" are folders and get no data; each file entry holds its own
                // name as content, so "d/e.txt" contains the text "d/e.txt".
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Waits for a dialog of the given class, clicks the button with the given id inside it, then
     * idles so the click's work can run.
     */
    private void click(android.support.v4.app.FragmentActivity activity, Class<?> dialog, int button) throws Exception {
        // The dialog's simple class name is the label used when the wait fails; the limit is 3000.
        phone.waitFor(dialog.getSimpleName(), 3000, () -> Phone.dialog(activity, dialog) != null);
        Phone.dialog(activity, dialog).findViewById(button).performClick();
        phone.idle(300);
    }

    @Test
    public void unzipsIntoAFolderOfTheZipsName() throws Exception {
        // One folder entry, one file inside it, and one file at the top level.
        zip(new File(t, "arc.zip"), "d/", "d/e.txt", "top.txt");
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
        explorer.tap("arc.zip");
        // Tapping a zip asks first; confirming with the checkbox left alone unzips next to the
        // zip.
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        // The target folder is named after the zip without its extension: arc.zip gives T/arc.
        phone.waitFor("the unzip", 5000, () -> new File(t, "arc/d/e.txt").isFile());
        assertEquals("d/e.txt", new String(Files.readAllBytes(new File(t, "arc/d/e.txt").toPath())));
        assertEquals("top.txt", new String(Files.readAllBytes(new File(t, "arc/top.txt").toPath())));
        // The new arc folder sorts before sub among the folders.
        explorer.shows("arc", "sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
    }

    @Test
    public void unzipsIntoAFolderPickedWithThePicker() throws Exception {
        zip(new File(t, "arc.zip"), "top.txt");
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
        explorer.tap("arc.zip");
        // Waits without clicking, because the checkbox in the dialog must be ticked before the
        // confirm.
        phone.waitFor("the unzip question", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class) != null);
        ((android.widget.CheckBox) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class).findViewById(R.id.cb)).setChecked(true);
        // With the checkbox ticked, confirming opens the folder picker instead of unzipping in
        // place.
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        Intent picker = Phone.nextActivity();
        // Skips the other started intents until the picker's, which carries the folder-selection
        // action; it also stops if none are left.
        while (picker != null && !"key_select_path".equals(picker.getStringExtra("FileSelectActivity_action"))) {
            picker = Phone.nextActivity();
        }
        // Feeds the picker's answer back to the explorer as if the user had chosen T/sub.
        org.robolectric.Shadows.shadowOf(explorer.activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("select_path", new File(t, "sub").getPath()));
        // The zip is unpacked into a folder named after it inside the chosen folder, so top.txt
        // ends up at sub/arc/top.txt.
        phone.waitFor("the unzip", 5000, () -> new File(t, "sub/arc/top.txt").isFile());
    }

    @Test
    public void theStorageButtonOpensInternalStorageWithoutACard() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The storage button in the action bar's custom view.
        explorer.activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnDir).performClick();
        // Internal storage holds only the test tree, so T is its one listed entry.
        explorer.shows("T");
    }

    @Test
    public void searchesByNameBelowTheFolderIgnoringCase() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnSearch).performClick();
        phone.idle(300);
        // The search view is found in the window's decor view; setQuery with submit true starts
        // the search.
        Phone.find(explorer.activity.getWindow().getDecorView(), android.support.v7.widget.SearchView.class).setQuery("TXT", true);
        // The search reaches into sub and matches "TXT" against ".txt" ignoring case; the other
        // files do not match.
        explorer.shows("b.txt", "a.txt");
        // The action bar title ends with the query text.
        assertTrue(explorer.activity.getSupportActionBar().getTitle().toString().endsWith("TXT"));
    }

    @Test
    public void searchesByCategoryFromTheRightMenu() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The category buttons search the whole tree by type: music finds only the mp3.
        explorer.activity.findViewById(R.id.ibtnMusic).performClick();
        explorer.shows("song.mp3");
        // Documents find both .txt files, including the one inside sub.
        explorer.activity.findViewById(R.id.ibtnDoc).performClick();
        explorer.shows("b.txt", "a.txt");
    }

    @Test
    public void keepsFavouriteFoldersAndRecentFilesInTheRightMenu() throws Exception {
        // A file with no extension, used as the recent file.
        write("sub/README", "no type");
        Explorer explorer = new Explorer(phone, new File(t, "sub").getPath());
        explorer.shows("b.txt", "README");
        // The folder menu's favourite item adds the current folder to the favourites.
        explorer.menu(R.id.menu_dir_favor);
        assertTrue(FileService.getInstance().getLocalFileConfig().isLocalFavor(new File(t, "sub").getPath()));
        // Opening README puts it into the history that the right menu lists as recent files.
        explorer.tap("README");
        android.widget.LinearLayout favourites = (android.widget.LinearLayout) explorer.activity.findViewById(R.id.lyFavor);
        // The favourites row and the recent list are filled off the main thread, so both are
        // waited for.
        phone.waitFor("the favourite row", 3000, () -> favourites.getChildCount() == 1);
        android.widget.ListView right = (android.widget.ListView) explorer.activity.findViewById(R.id.right_drawer);
        // Two rows: a folder header first, then README.
        phone.waitFor("the recent row", 3000, () -> right.getAdapter().getCount() == 2);
        android.view.View row = right.getAdapter().getView(1, null, right);
        assertEquals("README", ((android.widget.TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        right.performItemClick(null, 0, 0); // the folder header above the recent files opens nothing
        // The same README row, selected by long press, shows its info dialog; the close button
        // dismisses it.
        selectAndRun(explorer, R.id.menuInfo, "README");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogLocalFileInfo.class, R.id.btnClose);

        // Back from sub to T, so that tapping the favourite below really navigates.
        explorer.activity.onBackPressed();
        // The favourite row opens its folder, sub.
        favourites.getChildAt(0).performClick();
        explorer.shows("b.txt", "README");
        // The same menu item toggles the favourite off.
        explorer.menu(R.id.menu_dir_favor);
        assertTrue(!FileService.getInstance().getLocalFileConfig().isLocalFavor(new File(t, "sub").getPath()));
    }

    @Test
    public void makesANewFolderAndAsksAgainForATakenName() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The folder menu's add item asks for a name.
        explorer.menu(R.id.menu_dir_add);
        phone.waitFor("the name dialog", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class).findViewById(R.id.etDir)).setText("sub");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        // "sub" already exists, so the folder is not made and the dialog is shown again.
        assertEquals("That name is already taken.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.waitFor("the name dialog again", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class).findViewById(R.id.etDir)).setText("new1");
        // A free name creates the folder, which then sorts first: "new1" comes before "sub".
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        explorer.shows("new1", "sub", "a.txt", "song.mp3", "x.torrent");

        // Written behind the explorer's back, so the list does not show it until refreshed.
        write("late.txt", "");
        // The refresh menu item reads the folder again and picks up late.txt.
        explorer.menu(R.id.menu_dir_refresh);
        explorer.shows("new1", "sub", "a.txt", "late.txt", "song.mp3", "x.torrent");
    }

    @Test
    public void savesTheViewAndTheSortOfTheLists() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The view menu item opens the dialog that holds both the sort and the view size.
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.llDescName);
        // Descending name reverses only the files; the folder still comes first.
        explorer.shows("sub", "x.torrent", "song.mp3", "a.txt");
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.llGridSmall);
        // The grid size is saved in the shared config, not only applied to the screen.
        assertEquals(com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE.GRID_VIEW_SMALL,
                FileService.getInstance().getLocalFileConfig().getGridViewType());
        // The small grid shows more than one column.
        assertTrue(explorer.grid().getNumColumns() > 1);
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.btnCancel);
        // Cancel only closes the dialog.
        assertEquals(null, Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class));
    }

    /**
     * The copy and move progress dialog.
     */
    private static final Class<?> PROGRESS = com.synolio.ezFileManager.explorer.dialogs.DialogCopyMoveProgress.class;
    /**
     * The dialog asked on a name clash at the destination.
     */
    private static final Class<?> CLASH = com.synolio.ezFileManager.explorer.dialogs.DialogCopyMoveAsk.class;

    /**
     * Long-presses the first name to start a selection, taps the rest to add them, then runs the
     * selection menu item; it needs at least one name.
     */
    private void selectAndRun(Explorer explorer, int menu, String... names) throws Exception {
        explorer.longPress(names[0]);
        for (int i = 1; i < names.length; i++) {
            explorer.tap(names[i]);
        }
        explorer.menu(menu);
    }

    @Test
    public void copiesSelectedFilesAndFoldersIntoAnotherFolder() throws Exception {
        new File(t, "U").mkdirs();
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "U", "a.txt", "song.mp3", "x.torrent");
        // Copies a file and a folder together.
        selectAndRun(explorer, R.id.menuCopy, "a.txt", "sub");
        // While a copy waits for its target, a bottom bar is shown.
        assertEquals(android.view.View.VISIBLE, explorer.activity.findViewById(R.id.llBottom).getVisibility());
        // Browsing to the target works while the copy waits.
        explorer.tap("U");
        // U starts empty, so no names are expected.
        explorer.shows();
        // The bottom bar's confirm copies into the folder shown.
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        explorer.shows("sub", "a.txt");
        // The folder is copied with its contents.
        assertEquals("bee", new String(Files.readAllBytes(new File(t, "U/sub/b.txt").toPath())));
        assertEquals("hello world!", new String(Files.readAllBytes(new File(t, "U/a.txt").toPath())));
        // A copy leaves the source in place.
        assertTrue(new File(t, "a.txt").exists());
    }

    /** Copies or moves "sub" and "subway" into a folder that has a "sub", renaming the clash to "other". */
    private void renameAFolderClash(Explorer explorer, int menu, String into) throws Exception {
        // "sub" clashes with the target's own sub; "subway" does not and is expected to go in
        // unasked.
        selectAndRun(explorer, menu, "sub", "subway");
        explorer.tap(into);
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        // Only one clash question is expected, for sub.
        phone.waitFor("the clash question", 5000, () -> Phone.dialog(explorer.activity, CLASH) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, CLASH).findViewById(R.id.etInput)).setText("other");
        // Rename writes the clashing folder under the name typed into etInput.
        click(explorer.activity, CLASH, R.id.btnRename);
        // The pre-existing sub stays, the copy sits in other, and subway has its own name.
        explorer.shows("other", "sub", "subway");
        assertEquals("bee", new String(Files.readAllBytes(new File(t, into + "/other/b.txt").toPath())));
        assertEquals("way", new String(Files.readAllBytes(new File(t, into + "/subway/w.txt").toPath())));
        // Back returns to T, so the next call starts from the same place.
        explorer.activity.onBackPressed();
    }

    @Test
    public void aFolderClashRenamesThatFolderOnly() throws Exception {
        new File(t, "subway").mkdirs();
        write("subway/w.txt", "way");
        new File(t, "U/sub").mkdirs();
        new File(t, "V/sub").mkdirs();
        Explorer explorer = new Explorer(phone, t.getPath());
        // Folders first, sorted without regard to case: sub, subway, U, V.
        explorer.shows("sub", "subway", "U", "V", "a.txt", "song.mp3", "x.torrent");
        renameAFolderClash(explorer, R.id.menuCopy, "U");
        // The second run moves rather than copies, into V, which also has a sub.
        renameAFolderClash(explorer, R.id.menuMove, "V");
        // The move removed subway from T.
        assertTrue(!new File(t, "subway").exists());
    }

    @Test
    public void aNameClashAsksAndCopiesUnderTheNewName() throws Exception {
        // Makes a.txt clash in sub with different content, so the test can tell the two apart.
        write("sub/a.txt", "old");
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        selectAndRun(explorer, R.id.menuCopy, "a.txt");
        explorer.tap("sub");
        // The destination shows the older a.txt next to b.txt before the copy.
        explorer.shows("a.txt", "b.txt");
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        phone.waitFor("the clash question", 5000, () -> Phone.dialog(explorer.activity, CLASH) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, CLASH).findViewById(R.id.etInput)).setText("a2.txt");
        click(explorer.activity, CLASH, R.id.btnRename);
        // Both files now exist side by side.
        explorer.shows("a.txt", "a2.txt", "b.txt");
        assertEquals("old", new String(Files.readAllBytes(new File(t, "sub/a.txt").toPath())));
        assertEquals("hello world!", new String(Files.readAllBytes(new File(t, "sub/a2.txt").toPath())));

        // Overwriting a folder with a file fails, and the copy ends with that message.
        new File(t, "sub/song.mp3").mkdirs();
        // Leaves sub, so song.mp3 can be selected in T.
        explorer.activity.onBackPressed();
        selectAndRun(explorer, R.id.menuCopy, "song.mp3");
        explorer.tap("sub");
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        phone.waitFor("the clash question", 5000, () -> Phone.dialog(explorer.activity, CLASH) != null);
        // Overlap asks to overwrite; the target is a folder named song.mp3, so the copy fails.
        click(explorer.activity, CLASH, R.id.btnOverlap);
        // The failure ends the copy with this toast.
        phone.waitFor("the failure", 5000, () -> "Copying failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The progress dialog is gone after the failure.
        assertEquals(null, Phone.dialog(explorer.activity, PROGRESS));
    }

    @Test
    public void movesSelectedFilesAndSkipsAClash() throws Exception {
        // A song.mp3 with other content already in sub makes the move clash.
        write("sub/song.mp3", "other");
        // A temporary folder under /dev/shm, outside the storage tree.
        File card = java.nio.file.Files.createTempDirectory(new File("/dev/shm").toPath(), "card").toFile();
        // Linked into T as "card", so T lists it as a folder.
        Files.createSymbolicLink(new File(t, "card").toPath(), card.toPath());
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("card", "sub", "a.txt", "song.mp3", "x.torrent");
        // Moves two files; only song.mp3 clashes in sub.
        selectAndRun(explorer, R.id.menuMove, "a.txt", "song.mp3");
        explorer.tap("sub");
        explorer.shows("b.txt", "song.mp3");
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        phone.waitFor("the clash question", 5000, () -> Phone.dialog(explorer.activity, CLASH) != null);
        // Pass skips the clashing file and goes on with the rest.
        click(explorer.activity, CLASH, R.id.btnPass);
        // a.txt arrived; song.mp3 in sub is still the old one.
        explorer.shows("a.txt", "b.txt", "song.mp3");
        assertTrue(!new File(t, "a.txt").exists());
        assertEquals("other", new String(Files.readAllBytes(new File(t, "sub/song.mp3").toPath())));
        // The skipped file stays where it was.
        assertTrue(new File(t, "song.mp3").exists());

        // A folder on another volume cannot take a file by renaming; the move says so.
        explorer.activity.onBackPressed();
        // A new selection from T, moved into card.
        selectAndRun(explorer, R.id.menuMove, "x.torrent");
        explorer.tap("card");
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        // The move ends with this toast, and the file stays in T.
        phone.waitFor("the failure", 5000, () -> "Moving failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(t, "x.torrent").exists());
        assertEquals(null, Phone.dialog(explorer.activity, PROGRESS));
    }

    @Test
    public void deletesRenamesAndZipsTheSelection() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // Deletes a folder with its contents and a file, after one confirm.
        selectAndRun(explorer, R.id.menuDelete, "sub", "x.torrent");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        explorer.shows("a.txt", "song.mp3");
        assertTrue(!new File(t, "sub").exists());

        // Renames a.txt; b.txt is free in T, since the b.txt in sub was deleted with it.
        selectAndRun(explorer, R.id.menuNewName, "a.txt");
        phone.waitFor("the rename dialog", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class)
                .findViewById(R.id.etNewName)).setText("b.txt");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class, R.id.btnConfirm);
        explorer.shows("b.txt", "song.mp3");

        selectAndRun(explorer, R.id.menuNewName, "b.txt");
        phone.waitFor("the rename dialog", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class)
                .findViewById(R.id.etNewName)).setText("song.mp3");
        // Clicked directly, not through click(), because a taken name keeps the dialog open.
        Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class).findViewById(R.id.btnConfirm).performClick();
        // The rename is refused and both files keep their content.
        assertEquals("That name is already taken.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("hello world!", new String(Files.readAllBytes(new File(t, "b.txt").toPath())));
        assertEquals("mp3", new String(Files.readAllBytes(new File(t, "song.mp3").toPath())));
        // Cancel closes the still-open dialog.
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName.class, R.id.btnCancel);

        // Zipping asks for a name in the add-folder dialog; confirming keeps the name offered.
        selectAndRun(explorer, R.id.menuZip, "b.txt", "song.mp3");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        // The offered name is the current folder's, so the archive is T.zip, sorted after
        // "song.mp3" because case is ignored.
        explorer.shows("b.txt", "song.mp3", "T.zip");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(t, "T.zip"))) {
            assertEquals("hello world!", new String(readAll(zip.getInputStream(zip.getEntry("b.txt")))));
            assertEquals("mp3", new String(readAll(zip.getInputStream(zip.getEntry("song.mp3")))));
        }
    }

    /**
     * Reads a stream to its end into a byte array, 4096 bytes at a time; it does not close the
     * stream.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void showsInfoAndSharesTheSelection() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        selectAndRun(explorer, R.id.menuInfo, "a.txt");
        // The info dialog shows the name and, in its second info line, the MIME type.
        phone.waitFor("the info", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogLocalFileInfo.class) != null);
        android.view.View info = Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogLocalFileInfo.class);
        assertEquals("a.txt", ((android.widget.TextView) info.findViewById(R.id.tvFileNm)).getText().toString());
        assertTrue(((android.widget.TextView) info.findViewById(R.id.tvInfo2)).getText().toString().contains("text/plain"));
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogLocalFileInfo.class, R.id.btnClose);

        // The selection from the info is still active, so tapping song.mp3 adds it to the
        // selection.
        explorer.tap("song.mp3");
        Phone.nextActivity();
        // Sharing is started through a chooser intent that wraps the share intent.
        explorer.menu(R.id.menuShare);
        Intent chooser = Phone.nextActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Several files go as ACTION_SEND_MULTIPLE with one stream each: two here.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("*/*", share.getType());
    }

    @Test
    public void aRunningCopyHidesToTheBottomStripAndComesBack() throws Exception {
        File pipe = new File(t, "pipe.bin");
        // A named pipe: reading it blocks until something writes, so the copy stays running as
        // long as the test needs.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "pipe.bin", "song.mp3", "x.torrent");
        selectAndRun(explorer, R.id.menuCopy, "pipe.bin");
        explorer.tap("sub");
        explorer.shows("b.txt");
        explorer.activity.findViewById(R.id.btnConfirm).performClick();
        // Hide moves the running copy out of the dialog.
        click(explorer.activity, PROGRESS, R.id.btnHide);
        // The hidden copy is shown as a strip at the bottom.
        assertEquals(android.view.View.VISIBLE, explorer.activity.findViewById(R.id.llBottomProgress).getVisibility());
        // Tapping the strip brings the progress dialog back.
        explorer.activity.findViewById(R.id.llBottomProgress).performClick();
        phone.waitFor("the progress again", 3000, () -> Phone.dialog(explorer.activity, PROGRESS) != null);

        // Writing to the pipe unblocks the copy, which then finishes.
        Files.write(pipe.toPath(), "piped".getBytes());
        explorer.shows("b.txt", "pipe.bin");
        // The copy holds what went through the pipe.
        assertEquals("piped", new String(Files.readAllBytes(new File(t, "sub/pipe.bin").toPath())));
    }

    @Test
    public void showsHelpOnTheFirstStartAndOnTheHelpButton() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        // The advice dialog appears on the first start and is closed first.
        click(explorer.activity, com.synolio.ezFileManager.DialogAdvice.class, R.id.ibtnClose);
        assertEquals(null, Phone.dialog(explorer.activity, com.synolio.ezFileManager.DialogAdvice.class));
        // Selection mode is entered so that the help button shows help for selecting.
        explorer.longPress("a.txt");
        explorer.activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnHelp).performClick();
        phone.waitFor("the help", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.DialogAdvice.class) != null);
        assertTrue(Phone.find(Phone.dialog(explorer.activity, com.synolio.ezFileManager.DialogAdvice.class), android.widget.TextView.class)
                .getText().toString().startsWith("Tap files to select them"));
    }

    @Test
    public void offersTheStoreWhenTheServerListsANewerVersion() throws Exception {
        // A local HTTP server on port 0, so the system picks a free port.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", exchange -> {
            // A version list in JSON with two entries, served as the update file.
            byte[] body = "[{\"version\":\"0.9\"},{\"version\":\"9.9\"}]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the update check at the local server.
        System.setProperty("ezfilemanager.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
        try {
            Explorer explorer = new Explorer(phone, t.getPath());
            // Waits for a DialogAsk titled "Update"; other ask dialogs do not count.
            phone.waitFor("the update question", 5000, () -> {
                android.view.View ask = Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class);
                return ask != null && "Update".equals(((android.widget.TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
            });
            click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
            Intent store = Phone.nextActivity();
            // Skips intents started before the store's view intent.
            while (!Intent.ACTION_VIEW.equals(store.getAction())) {
                store = Phone.nextActivity();
            }
            assertEquals("market://details?id=com.synolio.ezFileManager", store.getDataString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void theLeftMenuOpensTheScreensAndExits() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        android.widget.ListView menu = (android.widget.ListView) explorer.activity.findViewById(R.id.left_drawer);
        // The classes that the first three left menu rows open, under the app's package.
        String[] screens = {"explorer.view.FileActivity", "ftp.view.FtpActivity", "ConfigActivity"};
        for (int i = 0; i < 3; i++) {
            // Clears earlier intents, so the read after the click matches this row.
            Phone.nextActivity();
            menu.performItemClick(menu.getChildAt(i), i, i);
            assertEquals("com.synolio.ezFileManager." + screens[i], Phone.nextActivity().getComponent().getClassName());
        }
        // The fourth row leaves the app.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        // Leaving starts the home screen.
        assertTrue(Phone.nextActivity().hasCategory(Intent.CATEGORY_HOME));
        phone.idle(300);
        assertTrue(explorer.activity.isFinishing());
        // Exiting also clears the ServiceManager singleton.
        assertEquals(null, com.synolio.ezFileManager.ServiceManager.getInstance());
    }

    /**
     * Starts the file picker on T with an action and a name filter; setup() runs it through to
     * resume.
     */
    private com.synolio.ezFileManager.explorer.view.FileSelectActivity picker(String action, String search) {
        Intent intent = new Intent(Phone.app(), com.synolio.ezFileManager.explorer.view.FileSelectActivity.class)
                .putExtra("FileSelectActivity_action", action).putExtra("path", t.getPath()).putExtra("search", search);
        return org.robolectric.Robolectric.buildActivity(com.synolio.ezFileManager.explorer.view.FileSelectActivity.class, intent).setup().get();
    }

    /**
     * Collects the picker grid's file names in order; while the adapter is still null the list is
     * empty.
     */
    private java.util.List<String> pickerNames(com.synolio.ezFileManager.explorer.view.FileSelectActivity picker) {
        java.util.List<String> names = new java.util.ArrayList<>();
        android.widget.GridView grid = (android.widget.GridView) picker.getCurrentAFragment().getView().findViewById(R.id.lvLocalFile);
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((com.synolio.ezFileManager.explorer.model.ListViewLocalFile) grid.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /**
     * Taps the row of the given name and idles; the name must be in the grid, since indexOf gives
     * -1 otherwise.
     */
    private void tapPicker(com.synolio.ezFileManager.explorer.view.FileSelectActivity picker, String name) throws Exception {
        android.widget.GridView grid = (android.widget.GridView) picker.getCurrentAFragment().getView().findViewById(R.id.lvLocalFile);
        int position = pickerNames(picker).indexOf(name);
        grid.performItemClick(null, position, position);
        phone.idle(200);
    }

    @Test
    public void thePickerReturnsOneOrSeveralFiles() throws Exception {
        // A second torrent, for the several-files case.
        write("y.torrent", "");
        // Lists folders and the files matching "torrent".
        com.synolio.ezFileManager.explorer.view.FileSelectActivity one = picker("key_select_file", "torrent");
        phone.waitFor("the torrents", 5000, () -> pickerNames(one).equals(java.util.Arrays.asList("sub", "x.torrent", "y.torrent")));
        tapPicker(one, "x.torrent");
        // In single mode a tap ends the picker at once with its path.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(one).getResultCode());
        // The result holds an array under "sel_torrent" with the one tapped path.
        assertEquals(java.util.Arrays.asList(new File(t, "x.torrent").getPath()),
                java.util.Arrays.asList(org.robolectric.Shadows.shadowOf(one).getResultIntent().getStringArrayExtra("sel_torrent")));

        com.synolio.ezFileManager.explorer.view.FileSelectActivity several = picker("key_select_file", "torrent");
        phone.waitFor("the torrents", 5000, () -> pickerNames(several).size() == 3);
        // The select-all button puts the picker into the mode where taps pick files and confirm
        // returns them.
        several.getSupportActionBar().getCustomView().findViewById(R.id.ibtnSelectAll).performClick();
        tapPicker(several, "x.torrent");
        tapPicker(several, "y.torrent");
        several.findViewById(R.id.btnConfirm).performClick();
        // Both tapped torrents come back.
        assertEquals(2, org.robolectric.Shadows.shadowOf(several).getResultIntent().getStringArrayExtra("sel_torrent").length);
    }

    @Test
    public void theFolderPickerMakesFoldersAndReturnsTheFolderShown() throws Exception {
        com.synolio.ezFileManager.explorer.view.FileSelectActivity picker = picker("key_select_path", null);
        // The folder picker lists only folders, so sub is the one entry.
        phone.waitFor("the folders", 5000, () -> pickerNames(picker).equals(java.util.Arrays.asList("sub")));
        picker.getSupportActionBar().getCustomView().findViewById(R.id.ibtnNewDir).performClick();
        phone.waitFor("the name dialog", 3000, () -> Phone.dialog(picker, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class) != null);
        ((android.widget.EditText) Phone.dialog(picker, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class).findViewById(R.id.etDir)).setText("made");
        click(picker, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        // The new folder sorts before sub.
        phone.waitFor("the new folder", 5000, () -> pickerNames(picker).equals(java.util.Arrays.asList("made", "sub")));
        picker.findViewById(R.id.btnConfirm).performClick();
        // Confirm returns the folder being shown, T, not a folder inside it.
        assertEquals(t.getPath(), org.robolectric.Shadows.shadowOf(picker).getResultIntent().getStringExtra("select_path"));
    }

    @Test
    public void theSettingsShowStorageUseAndClearTheHistory() throws Exception {
        File card = new File(t, "card");
        card.mkdirs();
        // Registers a mounted removable volume called "microSD", backed by T/card.
        org.robolectric.Shadows.shadowOf(Phone.app().getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("card", card, "microSD", android.os.Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // A history entry, so clearing has something to remove.
        FileService.getInstance().getLocalFileConfig().putLocalHistory(new File(t, "a.txt").getPath());
        com.synolio.ezFileManager.ConfigActivity settings = org.robolectric.Robolectric.buildActivity(com.synolio.ezFileManager.ConfigActivity.class).setup().get();
        // The settings show the internal storage totals.
        assertTrue(((android.widget.TextView) settings.findViewById(R.id.tvLocalMemory)).getText().toString().startsWith("Internal storage ( Total"));
        // The external block is visible only because of the volume added above.
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.lyExternal).getVisibility());
        assertTrue(((android.widget.TextView) settings.findViewById(R.id.tvExternalMemory)).getText().toString().startsWith("microSD card ( Total"));
        // The history button asks first; the confirm clears the list.
        settings.findViewById(R.id.btnHistory).performClick();
        click(settings, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        assertTrue(FileService.getInstance().getLocalFileConfig().getLocalHistoryList().isEmpty());
    }
}
