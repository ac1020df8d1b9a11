/*
 * End-to-end Robolectric tests of the torrent screens download for real from swarms on 127.0.0.1.
 * They cover the add screen, the list screen with its filter drawer and selection mode, the detail
 * screen and the settings screen, and routing from MainActivity for .torrent files, magnet links
 * and http(s) links. Swarm builds each torrent in a temporary folder, and its .torrent file is
 * copied into the emulated Download folder. Seeded swarms upload the data, while unseeded ones
 * keep a download searching for peers. Tests wait on each TorrentItem's history state, and
 * stopSwarms stops every swarm that was created. serve() runs a loopback HttpServer that answers
 * magnet conversions and /t.torrent with a torrent's bytes and records every request in asked.
 */
package com.synolio.ezFileManager.torrent;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.torrent.view.TorrentActivity;
import com.synolio.ezFileManager.torrent.view.TorrentAddActivity;
import com.synolio.torrent.Swarm;
import com.synolio.torrent.history.TorrentFileHistory.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The torrent client's jobs from its screens, downloading for real from a seeder and a tracker
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentScreensTest {
    @Rule
    public final Phone phone = new Phone();
    /**
     * Swarm data and original .torrent files live here, outside the emulated external storage.
     */
    @Rule
    public final TemporaryFolder work = new TemporaryFolder();
    /**
     * Every Swarm made by seeded or unseeded is kept here so stopSwarms can stop it after each
     * test.
     */
    private final List<Swarm> swarms = new ArrayList<>();
    private File download;

    @Before
    public void start() throws Exception {
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // Registers 1000000 blocks with 500000 free and available for external storage, so the add
        // screen's free-space check passes; the first test later shrinks this to 100/10/10 to get
        // a refusal.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        phone.startServices();
    }

    @After
    public void stopSwarms() {
        for (Swarm swarm : swarms) {
            swarm.stop();
        }
    }

    /** A seeded torrent whose .torrent file lies in Download. */
    private File seeded(String name, Object... files) throws Exception {
        // The varargs pair a relative path with a byte size, as in "a.bin", 70000, "sub/b.bin",
        // 90001, or name, 4000 in unseeded.
        Swarm swarm = new Swarm(work.getRoot(), name, files);
        swarms.add(swarm);
        swarm.seed();
        File torrent = new File(download, name + ".torrent");
        // The copy in Download is the file the app opens, and the delete test checks this copy.
        Files.copy(swarm.torrentFile.toPath(), torrent.toPath());
        return torrent;
    }

    /**
     * The live list kept by TorrentService's thread manager, in the order the torrents were added;
     * add() relies on that order.
     */
    private List<TorrentItem> items() {
        return TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList();
    }

    /**
     * Paths go in as a String array under torrent_path, the same extra that the picker and the
     * routes produce.
     */
    private TorrentAddActivity addScreen(String... paths) {
        return phone.open(TorrentAddActivity.class,
                new Intent(Phone.app(), TorrentAddActivity.class).putExtra("torrent_path", paths));
    }

    /**
     * Polls until the item's history reaches the state; the file name and state label the wait
     * when it times out.
     */
    private void waitForState(TorrentItem item, State state, long millis) throws Exception {
        phone.waitFor(item.metaFile.getName() + " " + state, millis, () -> item.history.getState() == state);
    }

    /**
     * Consumes the queue of started activities until one targets the given class, so any earlier
     * intents are dropped; if none matches, the test fails.
     */
    private Intent next(Class<?> screen) {
        Intent intent;
        while ((intent = Phone.nextActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    @Test
    public void reviewsAddsAndDownloadsTheCheckedFiles() throws Exception {
        File torrent = seeded("album", "a.bin", 70000, "sub/b.bin", 90001);
        TorrentAddActivity add = addScreen(torrent.getPath());
        assertEquals("album", ((TextView) add.findViewById(R.id.tvTorrentName)).getText().toString());
        assertEquals("2", ((TextView) add.findViewById(R.id.tvFileCount)).getText().toString());
        // Shown as 156.3 KB: 70000 + 90001 = 160001 bytes, and 160001 / 1024 = 156.25.
        assertEquals("156.3 KB", ((TextView) add.findViewById(R.id.tvFileSize)).getText().toString());
        // The creation time starts with "20", a year in the 2000s.
        assertTrue(((TextView) add.findViewById(R.id.tvFileTm)).getText().toString().startsWith("20"));
        // recreate() rebuilds the activity as a rotation would, and the torrent name must still be
        // shown.
        TorrentAddActivity turned = Robolectric.buildActivity(TorrentAddActivity.class, add.getIntent()).setup().recreate().get();
        assertEquals("album", ((TextView) turned.findViewById(R.id.tvTorrentName)).getText().toString());
        ListView files = (ListView) add.findViewById(R.id.lvTorrent);
        assertEquals(2, files.getAdapter().getCount());
        // Unchecking everything and then adding is answered with a toast. Checking all and then
        // tapping row 1 unchecks sub/b.bin, which is why only a.bin is written below.
        shadowOf(add).clickMenuItem(R.id.menuNotSelect);
        assertEquals("Select a file first.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(add).clickMenuItem(R.id.menuSelect);
        files.performItemClick(null, 1, 1);
        // The default download folder is Download.
        assertEquals(download.getPath(), ((TextView) add.findViewById(R.id.tvDownloadPath)).getText().toString());
        add.findViewById(R.id.btnSelect).performClick();
        Intent folder = next(com.synolio.ezFileManager.explorer.view.FileSelectActivity.class);
        File other = new File(download, "Torrents");
        other.mkdirs();
        // The folder returned from FileSelectActivity as select_path replaces the download folder.
        shadowOf(add).receiveResult(folder, android.app.Activity.RESULT_OK, new Intent().putExtra("select_path", other.getPath()));
        assertEquals(other.getPath(), ((TextView) add.findViewById(R.id.tvDownloadPath)).getText().toString());

        shadowOf(add).clickMenuItem(R.id.menuAddTorrent);
        phone.waitFor("the add", 3000, () -> items().size() == 1);
        TorrentItem item = items().get(0);
        // A download notification appears before the 60 s wait for completion.
        phone.waitFor("the notification", 10000, () -> !shadowOf(Phone.app().getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        waitForState(item, State.COMPLETED, 60000);
        // Files are written under a folder named after the torrent, here other/album.
        assertArrayEquals(Swarm.bytes(swarms.get(0).files.get(0)), Swarm.bytes(new File(other, "album/a.bin")));
        assertTrue(!new File(other, "album/sub/b.bin").exists());
        assertEquals(100, item.history.getProgress());
        // The finished file is announced with a media-scan broadcast whose URI path ends in
        // Torrents/album/a.bin.
        phone.waitFor("the media scan", 3000, () -> {
            for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
                        && sent.getData().getPath().endsWith("Torrents/album/a.bin")) {
                    return true;
                }
            }
            return false;
        });

        // Only 10 blocks are now reported free, so adding the 100000-byte torrent is refused and
        // the list still holds one item.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        TorrentAddActivity full = addScreen(seeded("big", "big.bin", 100000).getPath());
        shadowOf(full).clickMenuItem(R.id.menuAddTorrent);
        assertEquals("Not enough space for this download.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, items().size());

        // Opening a torrent already in the list shows a toast, and the add screen finishes itself
        // once the looper idles.
        TorrentAddActivity again = addScreen(torrent.getPath());
        assertEquals("album is already in the list.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.idle(300);
        assertTrue(again.isFinishing());
    }

    @Test
    public void addsThroughThePickerOneOrSeveralFiles() throws Exception {
        // The add button opens the file picker in key_select_file mode filtered by "torrent", and
        // the chosen sel_torrent paths are passed on unchanged as torrent_path; the paths need not
        // exist.
        TorrentActivity list = Robolectric.buildActivity(TorrentActivity.class).setup().get();
        list.getSupportActionBar().getCustomView().findViewById(R.id.ibtnAdd).performClick();
        Intent picker = next(com.synolio.ezFileManager.explorer.view.FileSelectActivity.class);
        assertEquals("key_select_file", picker.getStringExtra("FileSelectActivity_action"));
        assertEquals("torrent", picker.getStringExtra("search"));
        shadowOf(list).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("sel_torrent", new String[]{"/x/a.torrent", "/x/b.torrent"}));
        phone.idle(300);
        assertArrayEquals(new String[]{"/x/a.torrent", "/x/b.torrent"},
                next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
    }

    /**
     * MainActivity must finish after routing the intent. The TorrentActivity it started is then
     * built from that intent, and it may go on to start TorrentAddActivity.
     */
    private TorrentActivity routeFromMain(Intent view) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        phone.waitFor("the route", 5000, main::isFinishing);
        return Robolectric.buildActivity(TorrentActivity.class, next(TorrentActivity.class)).setup().get();
    }

    @Test
    public void opensATorrentFileFromAnotherApp() throws Exception {
        File torrent = seeded("movie.mkv", "movie.mkv", 1000);
        Intent untyped = new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent));
        // The typed intent carries the bittorrent MIME type with a path that does not end in
        // .torrent; the untyped one relies on the file URI alone, and both must resolve to
        // MainActivity.
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/x/movie")), "application/x-bittorrent");
        for (Intent view : new Intent[]{untyped, typed}) {
            assertEquals(MainActivity.class.getName(), Phone.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        routeFromMain(untyped);
        assertArrayEquals(new String[]{torrent.getPath()}, next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
    }

    /** The requests that the server of serve was asked. */
    private final List<String> asked = new ArrayList<>();

    /**
     * Answers 200 with the torrent's bytes when the query holds magnetlink=magnet:? or the path is
     * /t.torrent; anything else gets 404, and a length of -1 means no body. Each request URI is
     * appended to asked before answering.
     */
    private com.sun.net.httpserver.HttpServer serve(File torrent) throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            boolean known = exchange.getRequestURI().toString().contains("magnetlink=magnet:?")
                    || exchange.getRequestURI().getPath().equals("/t.torrent");
            byte[] body = known ? Files.readAllBytes(torrent.toPath()) : new byte[0];
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void addsFromAMagnetLinkThroughTheConversionService() throws Exception {
        File torrent = seeded("song", "song.mp3", 5000);
        com.sun.net.httpserver.HttpServer server = serve(torrent);
        // The ezfilemanager.magnet.url system property points the magnet conversion at the local
        // server.
        System.setProperty("ezfilemanager.magnet.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // dn=My%20Song decides the saved name, so the converted torrent lands as Download/My
            // Song.torrent.
            routeFromMain(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("magnet:?xt=urn:btih:00&tr=http%3A%2F%2F127.0.0.1%2Fa&dn=My%20Song&x=1")));
            phone.waitFor("the download", 10000, () -> new File(download, "My Song.torrent").length() > 0);
            phone.idle(300);
            assertArrayEquals(new String[]{new File(download, "My Song.torrent").getPath()},
                    next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
            // The saved file holds exactly the bytes the server returned.
            assertArrayEquals(Files.readAllBytes(torrent.toPath()), Files.readAllBytes(new File(download, "My Song.torrent").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void addsFromAnHttpLinkToATorrentFile() throws Exception {
        File torrent = seeded("clip", "clip.avi", 5000);
        com.sun.net.httpserver.HttpServer server = serve(torrent);
        try {
            routeFromMain(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/t.torrent")));
            // The last segment of the link gets .torrent appended, so t.torrent is saved as
            // t.torrent.torrent.
            File saved = new File(download, "t.torrent.torrent");
            phone.waitFor("the download", 10000, () -> saved.length() > 0);
            phone.idle(300);
            assertArrayEquals(new String[]{saved.getPath()}, next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anHttpsLinkIsFetchedItselfAndAFailedFetchIsShown() throws Exception {
        // The conversion server is still running, so an empty asked below shows the https link
        // never went through it.
        com.sun.net.httpserver.HttpServer server = serve(new File(download, "none.torrent"));
        System.setProperty("ezfilemanager.magnet.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // The port is bound and closed again, so nothing listens there and the https fetch must
        // fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        try {
            // KEY_TORRENT_ADD_MAGNET with an https link in the magnet extra goes straight to
            // TorrentActivity, without routing through MainActivity.
            Robolectric.buildActivity(TorrentActivity.class, new Intent(Phone.app(), TorrentActivity.class)
                    .putExtra("torrent_action", TorrentActivity.KEY_TORRENT_ADD_MAGNET)
                    .putExtra("magnet", "https://127.0.0.1:" + closed.getLocalPort() + "/t.torrent")).setup();
            phone.waitFor("the failure", 20000, () -> "The torrent could not be downloaded.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertEquals(java.util.Collections.emptyList(), asked);
        } finally {
            server.stop(0);
        }
    }

    /** Adds a torrent through the add screen, as the user does. */
    private TorrentItem add(File torrent) throws Exception {
        // The new item is expected at index before, the end of the list.
        int before = items().size();
        shadowOf(addScreen(torrent.getPath())).clickMenuItem(R.id.menuAddTorrent);
        phone.waitFor("the add", 3000, () -> items().size() == before + 1);
        phone.idle(300);
        return items().get(before);
    }

    /** A torrent that nobody seeds, so its download keeps searching. */
    private File unseeded(String name) throws Exception {
        // One 4000-byte file that is never seeded, so its download stays searching and never
        // completes.
        Swarm swarm = new Swarm(work.getRoot(), name, name, 4000);
        swarms.add(swarm);
        File torrent = new File(download, name + ".torrent");
        Files.copy(swarm.torrentFile.toPath(), torrent.toPath());
        return torrent;
    }

    private TorrentActivity listScreen() throws Exception {
        // main_action torrent_start makes MainActivity route to the torrent list.
        Intent intent = new Intent(Phone.app(), MainActivity.class).putExtra("main_action", "torrent_start");
        return routeFromMain(intent);
    }

    /**
     * Searches only the rows currently laid out (getChildAt), matching on tvFileName; the 200 ms
     * idle lets the adapter refresh first.
     */
    private View row(TorrentActivity screen, String name) throws Exception {
        phone.idle(200);
        ListView list = (ListView) screen.getCurrentAFragment().getView().findViewById(R.id.lvTorrent);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvFileName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private String state(TorrentActivity screen, String name) throws Exception {
        return ((TextView) row(screen, name).findViewById(R.id.tvState)).getText().toString();
    }

    @Test
    public void listsEveryTorrentWithItsStateAndRestoresThemAtStart() throws Exception {
        // The test builds three torrents in different states: done has completed, held is paused
        // through stopThread, and wanted is still downloading.
        waitForState(add(seeded("done", "done.bin", 3000)), State.COMPLETED, 30000);
        TorrentItem held = add(unseeded("held"));
        waitForState(held, State.DOWNLOADING, 10000);
        TorrentService.getInstance().getTorrentThreadManager().stopThread(held);
        waitForState(held, State.PAUSE, 10000);
        TorrentItem running = add(unseeded("wanted"));
        waitForState(running, State.DOWNLOADING, 10000);

        // The app is closed as the system closes it: the saved list stays as it is at that moment.
        android.content.SharedPreferences saved = Phone.app().getSharedPreferences("torrent_config", 0);
        // This is a snapshot of the saved histories taken before shutdown. It is written back once
        // the old download has stopped, so anything stored while shutting down is replaced by the
        // list as it stood.
        String histories = saved.getString("torrent_file_info", null);
        phone.after();
        phone.waitFor("the old download to stop", 10000, () -> running.thread == null);
        saved.edit().putString("torrent_file_info", histories).commit();
        // After the restart, the three items return in their old order; wanted gets its torrent
        // back, while held, being paused, gets no thread.
        phone.startServices();
        assertEquals(3, items().size());
        TorrentItem wanted = items().get(2);
        phone.waitFor("the restarted download", 10000, () -> wanted.torrent != null);
        assertEquals(null, items().get(1).thread);

        TorrentActivity screen = listScreen();
        assertEquals("Completed", state(screen, "done"));
        assertEquals("Paused", state(screen, "held"));
        // A running download with no seeder shows "No peer found" and "0/3.9 KB   0%", since 4000
        // / 1024 = 3.9.
        phone.waitFor("the live row", 5000, () -> state(screen, "wanted").equals("No peer found"));
        assertEquals("0/3.9 KB   0%", ((TextView) row(screen, "wanted").findViewById(R.id.tvSize)).getText().toString());
    }

    @Test
    public void pausesAndResumesOneTorrentOrTheSelection() throws Exception {
        TorrentItem one = add(unseeded("one"));
        TorrentItem two = add(unseeded("two"));
        waitForState(one, State.DOWNLOADING, 10000);
        TorrentActivity screen = listScreen();
        // The row's state button toggles one torrent between pause and download.
        row(screen, "one").findViewById(R.id.ibtnState).performClick();
        waitForState(one, State.PAUSE, 10000);
        row(screen, "one").findViewById(R.id.ibtnState).performClick();
        waitForState(one, State.DOWNLOADING, 10000);

        ListView list = (ListView) screen.getCurrentAFragment().getView().findViewById(R.id.lvTorrent);
        // A long press on the first row enters selection mode, where menuAll followed by menuPause
        // pauses both torrents; after ibtnSelectAll, menuAll followed by menuStart resumes both.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        phone.idle(300);
        shadowOf(screen).clickMenuItem(R.id.menuAll);
        shadowOf(screen).clickMenuItem(R.id.menuPause);
        waitForState(one, State.PAUSE, 10000);
        waitForState(two, State.PAUSE, 10000);
        screen.getSupportActionBar().getCustomView().findViewById(R.id.ibtnSelectAll).performClick();
        phone.idle(300);
        shadowOf(screen).clickMenuItem(R.id.menuAll);
        shadowOf(screen).clickMenuItem(R.id.menuStart);
        waitForState(one, State.DOWNLOADING, 10000);
        waitForState(two, State.DOWNLOADING, 10000);
    }

    /**
     * Long-presses the named row, chooses delete, and sets DialogDeleteAsk's cbTorrent (remove the
     * .torrent file) and cbData (remove downloaded data) before confirming; the 800 ms idle lets
     * the deletion finish.
     */
    private void delete(TorrentActivity screen, String name, boolean torrentFile, boolean data) throws Exception {
        ListView list = (ListView) screen.getCurrentAFragment().getView().findViewById(R.id.lvTorrent);
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, name), list.indexOfChild(row(screen, name)), 0);
        phone.idle(300);
        shadowOf(screen).clickMenuItem(R.id.menuDelete);
        Class<?> ask = com.synolio.ezFileManager.torrent.dialog.DialogDeleteAsk.class;
        phone.waitFor("the delete question", 3000, () -> Phone.dialog(screen, ask) != null);
        ((android.widget.CheckBox) Phone.dialog(screen, ask).findViewById(R.id.cbTorrent)).setChecked(torrentFile);
        ((android.widget.CheckBox) Phone.dialog(screen, ask).findViewById(R.id.cbData)).setChecked(data);
        Phone.dialog(screen, ask).findViewById(R.id.btnConfirm).performClick();
        phone.idle(800);
    }

    @Test
    public void deletesWithOrWithoutTheDataAndTheTorrentFile() throws Exception {
        File first = seeded("first.bin", "first.bin", 3000);
        File second = seeded("second.bin", "second.bin", 3000);
        waitForState(add(first), State.COMPLETED, 30000);
        waitForState(add(second), State.COMPLETED, 30000);
        TorrentActivity screen = listScreen();

        // Deleting data only keeps the .torrent file but removes first.bin; deleting the torrent
        // file only does the reverse for second.
        delete(screen, "first.bin", false, true);
        assertEquals(1, items().size());
        assertTrue(first.exists());
        assertTrue(!new File(download, "first.bin").exists());

        delete(screen, "second.bin", true, false);
        assertEquals(0, items().size());
        assertTrue(!second.exists());
        assertTrue(new File(download, "second.bin").exists());
    }

    /**
     * Reads every adapter item, not just the visible rows, by the name of its .torrent file.
     */
    private List<String> listed(TorrentActivity screen) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) screen.getCurrentAFragment().getView().findViewById(R.id.lvTorrent);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TorrentItem) list.getAdapter().getItem(i)).metaFile.getName());
        }
        return names;
    }

    @Test
    public void filtersByStateAndOpensTheDetailOfTheTappedRow() throws Exception {
        waitForState(add(seeded("done", "done.bin", 3000)), State.COMPLETED, 30000);
        TorrentItem held = add(unseeded("held"));
        TorrentItem running = add(unseeded("running"));
        waitForState(held, State.DOWNLOADING, 10000);
        TorrentService.getInstance().getTorrentThreadManager().stopThread(held);
        waitForState(held, State.PAUSE, 10000);
        waitForState(running, State.DOWNLOADING, 10000);
        TorrentActivity screen = listScreen();
        ListView menu = (ListView) screen.findViewById(R.id.right_drawer);
        // Drawer positions 1 to 3 filter to downloading, paused and completed torrents; index 0 of
        // filtered is unused.
        String[] filtered = {null, "running", "held", "done"};
        for (int position = 1; position <= 3; position++) {
            menu.performItemClick(null, position, position);
            phone.idle(300);
            assertEquals(java.util.Collections.singletonList(filtered[position]), listed(screen));
        }
        assertEquals("Completed", screen.getSupportActionBar().getTitle().toString());
        // Going back to the paused filter makes row 0 the held torrent.
        menu.performItemClick(null, 2, 2);
        phone.idle(300);
        ListView list = (ListView) screen.getCurrentAFragment().getView().findViewById(R.id.lvTorrent);
        Phone.nextActivity();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail screen is recreated to check that the tapped torrent's data survives.
        com.synolio.ezFileManager.torrent.view.TorrentDetailActivity detail = Robolectric.buildActivity(
                com.synolio.ezFileManager.torrent.view.TorrentDetailActivity.class,
                next(com.synolio.ezFileManager.torrent.view.TorrentDetailActivity.class)).setup().recreate().get();
        assertEquals("held", ((TextView) detail.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(download.getPath(), ((TextView) detail.findViewById(R.id.tvDownloadPath)).getText().toString());
        // The path button asks MainActivity for a folder with action_path_select.
        detail.findViewById(R.id.lyBtnPath).performClick();
        Intent folder = next(MainActivity.class);
        assertEquals("action_path_select", folder.getStringExtra("main_action"));
        ListView files = (ListView) detail.findViewById(R.id.lvTorrent);
        // Tapping file row 0 unchecks that file in the history, and the second tap checks it
        // again.
        files.performItemClick(null, 0, 0);
        assertTrue(!held.history.getDownloadFileInfo().get(0).isCheck);
        files.performItemClick(null, 0, 0);
        // The detail screen's state button resumes the paused torrent.
        detail.findViewById(R.id.ibtnState).performClick();
        waitForState(held, State.DOWNLOADING, 10000);

        // Drawer position 4 opens the settings screen.
        menu.performItemClick(null, 4, 4);
        next(com.synolio.ezFileManager.ConfigActivity.class);
    }

    @Test
    public void searchesTheWebAndShowsHelp() throws Exception {
        TorrentActivity screen = listScreen();
        screen.getSupportActionBar().getCustomView().findViewById(R.id.ibtnSearch).performClick();
        phone.idle(300);
        // Submitting the query opens an ACTION_VIEW web search for the query with .torrent
        // appended and spaces encoded as +.
        Phone.find(screen.getWindow().getDecorView(),
                android.support.v7.widget.SearchView.class).setQuery("ubuntu iso", true);
        Intent browser = Phone.nextActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = Phone.nextActivity();
        }
        assertEquals("http://www.google.com/search?q=ubuntu+iso.torrent", browser.getDataString());
        screen.getSupportActionBar().getCustomView().findViewById(R.id.ibtnHelp).performClick();
        phone.waitFor("the help", 3000, () -> Phone.dialog(screen, com.synolio.ezFileManager.DialogAdvice.class) != null);
    }

    /**
     * Sets the Wi-Fi and mobile states together, then broadcasts CONNECTIVITY_ACTION so the
     * service re-checks its network rules.
     */
    private void network(boolean wifi, boolean mobile) {
        org.robolectric.shadows.ShadowConnectivityManager connectivity = shadowOf(Phone.app().getSystemService(android.net.ConnectivityManager.class));
        connectivity.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, wifi ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        connectivity.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        Phone.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Sends a battery broadcast whose level is out of a scale of 100; a plugged value of 0 means
     * running on battery.
     */
    private void battery(int level, int plugged) {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PRESENT, true)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private void both(TorrentItem one, TorrentItem two, State state) throws Exception {
        waitForState(one, state, 10000);
        waitForState(two, state, 10000);
    }

    @Test
    public void holdsAndResumesDownloadsByTheSettingsAndTheNetwork() throws Exception {
        network(true, false);
        TorrentItem one = add(unseeded("one"));
        TorrentItem two = add(unseeded("two"));
        both(one, two, State.DOWNLOADING);
        com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig config = TorrentService.getInstance().getTorrentFileConfig();

        // Position 1 caps downloads at one, so the second torrent waits while the first keeps
        // going; position 0 lifts the cap, matching "No limit" on the settings screen.
        config.setDownMaxPosition(1);
        waitForState(two, State.WAIT, 10000);
        assertEquals(State.DOWNLOADING, one.history.getState());
        config.setDownMaxPosition(0);
        waitForState(two, State.DOWNLOADING, 10000);

        // With only-Wi-Fi set, mobile data alone holds both downloads, and Wi-Fi resumes them.
        network(false, true);
        config.setOnlyWifi(true);
        both(one, two, State.WAIT);
        network(true, false);
        both(one, two, State.DOWNLOADING);
        config.setOnlyWifi(false);

        // With no network at all, both wait even though only-Wi-Fi is off; mobile data resumes
        // them.
        network(false, false);
        both(one, two, State.WAIT);
        network(false, true);
        both(one, two, State.DOWNLOADING);

        // With the battery limit on, level 15 holds both downloads and level 80 resumes them.
        config.setBatteryLimit(true);
        battery(15, 0);
        both(one, two, State.WAIT);
        battery(80, 0);
        both(one, two, State.DOWNLOADING);
        config.setBatteryLimit(false);

        // With charge-only on, an unplugged battery holds both downloads, and AC power resumes
        // them.
        config.setCharge(true);
        battery(80, 0);
        both(one, two, State.WAIT);
        battery(80, android.os.BatteryManager.BATTERY_PLUGGED_AC);
        both(one, two, State.DOWNLOADING);

        // Once the service has stopped, the network and battery broadcasts only have to pass
        // without an exception.
        TorrentService.getInstance().stopService();
        phone.runServices();
        network(false, true);
        battery(10, 0);
        phone.idle(300);
    }

    @Test
    public void theSettingsScreenSetsTheTorrentSettings() throws Exception {
        // Each button opens a DialogTorrentSpinner tagged with its class name, and choosing item 1
        // gives a maximum of 1 download, speed 100 and 20 peers.
        com.synolio.ezFileManager.ConfigActivity settings = phone.open(com.synolio.ezFileManager.ConfigActivity.class,
                new Intent(Phone.app(), com.synolio.ezFileManager.ConfigActivity.class));
        com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig config = TorrentService.getInstance().getTorrentFileConfig();
        assertEquals("Downloads at once (No limit)", ((TextView) settings.findViewById(R.id.tvMax)).getText().toString());
        int[] buttons = {R.id.btnTrtMax, R.id.btnTrtSpeed, R.id.btnTrtPeer};
        for (int button : buttons) {
            settings.findViewById(button).performClick();
            phone.waitFor("the choices", 3000, () -> settings.getSupportFragmentManager().findFragmentByTag(
                    com.synolio.ezFileManager.torrent.dialog.DialogTorrentSpinner.class.getName()) != null);
            android.support.v4.app.DialogFragment choices = (android.support.v4.app.DialogFragment) settings.getSupportFragmentManager()
                    .findFragmentByTag(com.synolio.ezFileManager.torrent.dialog.DialogTorrentSpinner.class.getName());
            ((android.app.AlertDialog) choices.getDialog()).getListView().performItemClick(null, 1, 1);
            phone.idle(300);
        }
        assertEquals(1, config.getDownMax());
        assertEquals(100, config.getDownSpeed());
        assertEquals(20, config.getConPeer());
        assertEquals("Peers per torrent (20)", ((TextView) settings.findViewById(R.id.tvPeer)).getText().toString());

        ((android.widget.CheckBox) settings.findViewById(R.id.cbWifi)).setChecked(true);
        ((android.widget.CheckBox) settings.findViewById(R.id.cbBattery)).setChecked(true);
        // The checkboxes write straight through to the config: charging stays off because its box
        // is not touched, and sharing the name starts off.
        assertTrue(config.isOnlyWifi() && config.isBatteryLimit() && !config.isCharge());
        assertTrue(!config.isShareName());
        ((android.widget.CheckBox) settings.findViewById(R.id.cbShareName)).setChecked(true);
        assertTrue(config.isShareName());

        // The folder picked in key_select_path mode becomes the download path and its label.
        settings.findViewById(R.id.btnTrtPath).performClick();
        Intent picker = next(com.synolio.ezFileManager.explorer.view.FileSelectActivity.class);
        assertEquals("key_select_path", picker.getStringExtra("FileSelectActivity_action"));
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("select_path", "/x/Movies"));
        assertEquals("/x/Movies", config.getDownloadPath());
        assertEquals("/x/Movies", ((TextView) settings.findViewById(R.id.tvPath)).getText().toString());
    }

    @Test
    public void aDownloadWhoseFileWasDeletedShowsTheError() throws Exception {
        TorrentItem item = add(unseeded("gone.bin"));
        waitForState(item, State.DOWNLOADING, 10000);
        // Deleting the partial file during the download puts the item in ERROR with
        // DOWNLOADFILENOTFOUND, and its row shows the matching text.
        assertTrue(new File(download, "gone.bin").delete());
        waitForState(item, State.ERROR, 10000);
        assertEquals(com.synolio.torrent.history.TorrentFileHistory.Error.DOWNLOADFILENOTFOUND, item.history.getError());
        assertEquals("A downloaded file is gone", state(listScreen(), "gone.bin"));
    }
}
