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
    @org.junit.Rule
    public final Phone phone = new Phone();
    private File t;

    @Before
    public void tree() throws Exception {
        t = new File(Environment.getExternalStorageDirectory(), "T");
        new File(t, "sub").mkdirs();
        write("a.txt", "hello world!");
        write("sub/b.txt", "bee");
        write("song.mp3", "mp3");
        write("x.torrent", "d4:infode");
        write(".hidden", "");
        phone.startServices();
        FileService.getInstance().getLocalFileConfig().putGridSortType(GRID_SORT_TYPE.ASC_NAME);
    }

    private File write(String path, String text) throws Exception {
        File file = new File(t, path);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void browsesFoldersFirstWithoutHiddenFilesAndComesBack() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        RelativeLayout bar = (RelativeLayout) explorer.activity.getCurrentAFragment().getView().findViewById(R.id.innerGridView);
        assertEquals("T", ((Button) bar.findViewById(0)).getText().toString());

        explorer.tap("sub");
        explorer.shows("b.txt");
        explorer.activity.onBackPressed();
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
    }

    @Test
    public void opensAFileInAnotherAppAndRemembersIt() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        Phone.nextActivity();
        explorer.tap("a.txt");
        Intent view = Phone.nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(t, "a.txt")), view.getData());
        assertTrue(FileService.getInstance().getLocalFileConfig().getLocalHistoryList().contains(new File(t, "a.txt").getPath()));

        explorer.tap("x.torrent");
        Intent torrent = Phone.nextActivity();
        assertEquals(MainActivity.class.getName(), torrent.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(t, "x.torrent")), torrent.getData());
    }

    private void zip(File zip, String... entries) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
                out.closeEntry();
            }
        }
    }

    static <V extends android.view.View> V find(android.view.View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(android.support.v4.app.FragmentActivity activity, Class<?> dialog, int button) throws Exception {
        phone.waitFor(dialog.getSimpleName(), 3000, () -> Phone.dialog(activity, dialog) != null);
        Phone.dialog(activity, dialog).findViewById(button).performClick();
        phone.idle(300);
    }

    @Test
    public void unzipsIntoAFolderOfTheZipsName() throws Exception {
        zip(new File(t, "arc.zip"), "d/", "d/e.txt", "top.txt");
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
        explorer.tap("arc.zip");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        phone.waitFor("the unzip", 5000, () -> new File(t, "arc/d/e.txt").isFile());
        assertEquals("d/e.txt", new String(Files.readAllBytes(new File(t, "arc/d/e.txt").toPath())));
        assertEquals("top.txt", new String(Files.readAllBytes(new File(t, "arc/top.txt").toPath())));
        explorer.shows("arc", "sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
    }

    @Test
    public void unzipsIntoAFolderPickedWithThePicker() throws Exception {
        zip(new File(t, "arc.zip"), "top.txt");
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "arc.zip", "song.mp3", "x.torrent");
        explorer.tap("arc.zip");
        phone.waitFor("the unzip question", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class) != null);
        ((android.widget.CheckBox) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class).findViewById(R.id.cb)).setChecked(true);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAsk.class, R.id.btnConfirm);
        Intent picker = Phone.nextActivity();
        while (picker != null && !"key_select_path".equals(picker.getStringExtra("FileSelectActivity_action"))) {
            picker = Phone.nextActivity();
        }
        org.robolectric.Shadows.shadowOf(explorer.activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("select_path", new File(t, "sub").getPath()));
        phone.waitFor("the unzip", 5000, () -> new File(t, "sub/arc/top.txt").isFile());
    }

    @Test
    public void theStorageButtonOpensInternalStorageWithoutACard() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnDir).performClick();
        explorer.shows("T");
    }

    @Test
    public void searchesByNameBelowTheFolderIgnoringCase() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnSearch).performClick();
        phone.idle(300);
        find(explorer.activity.getWindow().getDecorView(), android.support.v7.widget.SearchView.class).setQuery("TXT", true);
        explorer.shows("b.txt", "a.txt");
        assertTrue(explorer.activity.getSupportActionBar().getTitle().toString().endsWith("TXT"));
    }

    @Test
    public void searchesByCategoryFromTheRightMenu() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.activity.findViewById(R.id.ibtnMusic).performClick();
        explorer.shows("song.mp3");
        explorer.activity.findViewById(R.id.ibtnDoc).performClick();
        explorer.shows("b.txt", "a.txt");
    }

    @Test
    public void keepsFavouriteFoldersAndRecentFilesInTheRightMenu() throws Exception {
        Explorer explorer = new Explorer(phone, new File(t, "sub").getPath());
        explorer.shows("b.txt");
        explorer.menu(R.id.menu_dir_favor);
        assertTrue(FileService.getInstance().getLocalFileConfig().isLocalFavor(new File(t, "sub").getPath()));
        explorer.tap("b.txt");
        android.widget.LinearLayout favourites = (android.widget.LinearLayout) explorer.activity.findViewById(R.id.lyFavor);
        phone.waitFor("the favourite row", 3000, () -> favourites.getChildCount() == 1);
        android.widget.ListView right = (android.widget.ListView) explorer.activity.findViewById(R.id.right_drawer);
        phone.waitFor("the recent row", 3000, () -> right.getAdapter().getCount() == 2);
        assertEquals("b.txt", ((com.synolio.ezFileManager.explorer.model.LocalFile) right.getAdapter().getItem(1)).getFileName());

        explorer.activity.onBackPressed();
        favourites.getChildAt(0).performClick();
        explorer.shows("b.txt");
        explorer.menu(R.id.menu_dir_favor);
        assertTrue(!FileService.getInstance().getLocalFileConfig().isLocalFavor(new File(t, "sub").getPath()));
    }

    @Test
    public void makesANewFolderAndAsksAgainForATakenName() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.menu(R.id.menu_dir_add);
        phone.waitFor("the name dialog", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class).findViewById(R.id.etDir)).setText("sub");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        assertEquals("That name is already taken.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.waitFor("the name dialog again", 3000, () -> Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class) != null);
        ((android.widget.EditText) Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class).findViewById(R.id.etDir)).setText("new1");
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogAddDir.class, R.id.btnConfirm);
        explorer.shows("new1", "sub", "a.txt", "song.mp3", "x.torrent");

        write("late.txt", "");
        explorer.menu(R.id.menu_dir_refresh);
        explorer.shows("new1", "sub", "a.txt", "late.txt", "song.mp3", "x.torrent");
    }

    @Test
    public void savesTheViewAndTheSortOfTheLists() throws Exception {
        Explorer explorer = new Explorer(phone, t.getPath());
        explorer.shows("sub", "a.txt", "song.mp3", "x.torrent");
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.llDescName);
        explorer.shows("sub", "x.torrent", "song.mp3", "a.txt");
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.llGridSmall);
        assertEquals(com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE.GRID_VIEW_SMALL,
                FileService.getInstance().getLocalFileConfig().getGridViewType());
        assertTrue(explorer.grid().getNumColumns() > 1);
        explorer.menu(R.id.menu_dir_view);
        click(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class, R.id.btnCancel);
        assertEquals(null, Phone.dialog(explorer.activity, com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType.class));
    }
}
