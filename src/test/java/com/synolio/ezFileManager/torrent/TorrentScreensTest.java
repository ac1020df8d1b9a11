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
    @Rule
    public final TemporaryFolder work = new TemporaryFolder();
    private final List<Swarm> swarms = new ArrayList<>();
    private File download;

    @Before
    public void start() throws Exception {
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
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
        Swarm swarm = new Swarm(work.getRoot(), name, files);
        swarms.add(swarm);
        swarm.seed();
        File torrent = new File(download, name + ".torrent");
        Files.copy(swarm.torrentFile.toPath(), torrent.toPath());
        return torrent;
    }

    private List<TorrentItem> items() {
        return TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList();
    }

    private TorrentAddActivity addScreen(String... paths) {
        return Robolectric.buildActivity(TorrentAddActivity.class,
                new Intent(Phone.app(), TorrentAddActivity.class).putExtra("torrent_path", paths)).setup().get();
    }

    private void waitForState(TorrentItem item, State state, long millis) throws Exception {
        phone.waitFor(item.metaFile.getName() + " " + state, millis, () -> item.history.getState() == state);
    }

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
        assertEquals("156.3 KB", ((TextView) add.findViewById(R.id.tvFileSize)).getText().toString());
        assertTrue(((TextView) add.findViewById(R.id.tvFileTm)).getText().toString().startsWith("20"));
        ListView files = (ListView) add.findViewById(R.id.lvTorrent);
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(null, 1, 1);
        assertEquals(download.getPath(), ((TextView) add.findViewById(R.id.tvDownloadPath)).getText().toString());

        shadowOf(add).clickMenuItem(R.id.menuAddTorrent);
        phone.waitFor("the add", 3000, () -> items().size() == 1);
        TorrentItem item = items().get(0);
        phone.waitFor("the notification", 10000, () -> !shadowOf(Phone.app().getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        waitForState(item, State.COMPLETED, 60000);
        assertArrayEquals(Swarm.bytes(swarms.get(0).files.get(0)), Swarm.bytes(new File(download, "album/a.bin")));
        assertTrue(!new File(download, "album/sub/b.bin").exists());
        assertEquals(100, item.history.getProgress());
        phone.waitFor("the media scan", 3000, () -> {
            for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
                        && sent.getData().getPath().endsWith("album/a.bin")) {
                    return true;
                }
            }
            return false;
        });

        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        TorrentAddActivity full = addScreen(seeded("big", "big.bin", 100000).getPath());
        shadowOf(full).clickMenuItem(R.id.menuAddTorrent);
        assertEquals("Not enough space for this download.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, items().size());

        TorrentAddActivity again = addScreen(torrent.getPath());
        assertEquals("album is already in the list.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.idle(300);
        assertTrue(again.isFinishing());
    }

    @Test
    public void addsThroughThePickerOneOrSeveralFiles() throws Exception {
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

    private TorrentActivity routeFromMain(Intent view) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        phone.waitFor("the route", 5000, main::isFinishing);
        return Robolectric.buildActivity(TorrentActivity.class, next(TorrentActivity.class)).setup().get();
    }

    @Test
    public void opensATorrentFileFromAnotherApp() throws Exception {
        File torrent = seeded("movie.mkv", "movie.mkv", 1000);
        routeFromMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent)));
        assertArrayEquals(new String[]{torrent.getPath()}, next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
    }

    private com.sun.net.httpserver.HttpServer serve(File torrent) throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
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
        System.setProperty("ezfilemanager.magnet.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            routeFromMain(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("magnet:?xt=urn:btih:00&tr=http%3A%2F%2F127.0.0.1%2Fa&dn=My%20Song&x=1")));
            phone.waitFor("the download", 10000, () -> new File(download, "My Song.torrent").length() > 0);
            phone.idle(300);
            assertArrayEquals(new String[]{new File(download, "My Song.torrent").getPath()},
                    next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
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
            File saved = new File(download, "t.torrent.torrent");
            phone.waitFor("the download", 10000, () -> saved.length() > 0);
            phone.idle(300);
            assertArrayEquals(new String[]{saved.getPath()}, next(TorrentAddActivity.class).getStringArrayExtra("torrent_path"));
        } finally {
            server.stop(0);
        }
    }
}
