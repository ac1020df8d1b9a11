/*
 * Runs the app's Torrent engine against Swarm's loopback tracker and clients. start() wires it up
 * in a fixed order: disk init, resume when init returns true, a new IncomingPeerListener, the
 * Torrent, each file's download check, then startDownload. The engine moves only when tickUntil
 * calls tick(), every 200 ms until the condition holds or 60 s pass. The swarm, torrent and
 * listener are kept in fields so tearDown stops whatever a test created, even after a failure.
 */
package com.synolio.torrent;

import com.synolio.torrent.dht.convert.InvalidBEncodingException;
import com.synolio.torrent.disk.PlainFileSystemTorrentDisk;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.peer.IncomingPeerListener;
import com.turn.ttorrent.client.SharedTorrent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine joined as TorrentThread joins it (disk init and resume, peer listener, Torrent, tick
 * loop) against an independent tracker and client on 127.0.0.1.
 */
public class TorrentEngineTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private Swarm swarm;
    private Torrent torrent;
    private IncomingPeerListener listener;

    @After
    public void tearDown() {
        // Each may be null: a test can fail before creating it, and the port test makes no torrent
        // or swarm.
        if (torrent != null) {
            torrent.stopDownload();
        }
        if (listener != null) {
            listener.interrupt();
        }
        if (swarm != null) {
            swarm.stop();
        }
    }

    private Torrent start(Metafile meta, PlainFileSystemTorrentDisk disk, int rate) throws Exception {
        if (disk.init(null, false)) {
            disk.resume(null);
        }
        // Asks for 6881; a second listener asking for it gets another port, as the port test
        // checks.
        listener = new IncomingPeerListener(6881);
        listener.start();
        torrent = new Torrent(meta, disk, listener, rate);
        // Copies each file's download check into the Torrent, so a file unchecked in the Metafile
        // is not fetched.
        for (TorrentFileInformation info : meta.getFileList()) {
            torrent.setCheck(info.getFileName(), info.isDownloadCheck());
        }
        torrent.startDownload();
        return torrent;
    }

    private void tickUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            // Fails the test once 60 seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            torrent.tick();
            Thread.sleep(200);
        }
    }

    @Test
    public void downloadsTheCheckedFilesOfATorrentFromASeeder() throws Exception {
        swarm = new Swarm(work.getRoot(), "album", "a.bin", 70000, "sub/b.bin", 90001, "c.bin", 50000);
        swarm.seed();
        Metafile meta = new Metafile(new FileInputStream(swarm.torrentFile));
        assertEquals(3, meta.getFileCnt());
        assertEquals("sub/b.bin", meta.getFileList().get(1).getFileName());
        // 70000 + 90001 + 50000 = 210001 bytes; files keep the order given to Swarm.
        assertEquals(210001, meta.getLength());
        // Unchecking c.bin leaves 70000 + 90001 = 160001 bytes to fetch, which is what
        // getCompleted() reports at 100 percent.
        meta.getFileList().get(2).setDownloadCheck(false);
        File downloads = work.newFolder("Download");

        Torrent t = start(meta, new PlainFileSystemTorrentDisk(meta, downloads), 0);
        tickUntil(t::isCompleted);

        assertArrayEquals(Swarm.bytes(swarm.files.get(0)), Swarm.bytes(new File(downloads, "album/a.bin")));
        assertArrayEquals(Swarm.bytes(swarm.files.get(1)), Swarm.bytes(new File(downloads, "album/sub/b.bin")));
        assertFalse(new File(downloads, "album/c.bin").exists());
        assertEquals(100, t.getProgress());
        assertEquals(160001, t.getCompleted());
    }

    @Test
    public void seedsACompleteTorrentToAnotherClient() throws Exception {
        swarm = new Swarm(work.getRoot(), "movie.mkv", "movie.mkv", 300000);
        Metafile meta = new Metafile(new FileInputStream(swarm.torrentFile));
        // The disk points at the seed folder, where the whole file already is, so the torrent is
        // complete right after start, without a tick.
        Torrent t = start(meta, new PlainFileSystemTorrentDisk(meta, swarm.content.getParentFile()), 0);
        assertTrue(t.isCompleted());

        File other = work.newFolder("other");
        // No seed() was called, so only the engine can serve the file to this ttorrent leecher.
        SharedTorrent leech = swarm.leech(other);
        // The engine is ticked while the leecher downloads, and must have uploaded at least the
        // file's 300000 bytes.
        tickUntil(leech::isComplete);
        assertArrayEquals(Swarm.bytes(swarm.files.get(0)), Swarm.bytes(new File(other, "movie.mkv")));
        assertTrue(t.getPeersManager().getUploaded() >= 300000);
    }

    @Test
    public void aStoppedDownloadResumesFromWhatIsOnDisk() throws Exception {
        swarm = new Swarm(work.getRoot(), "set", "x.bin", 400000, "y.bin", 200000);
        swarm.seed();
        Metafile meta = new Metafile(new FileInputStream(swarm.torrentFile));
        File downloads = work.newFolder("Download");
        Torrent first = start(meta, new PlainFileSystemTorrentDisk(meta, downloads), 64);
        tickUntil(() -> first.getCompleted() >= 100000);
        // Stops after at least 100000 of the 600000 bytes; the listener is interrupted here
        // because start() overwrites the field tearDown uses.
        first.stopDownload();
        listener.interrupt();
        long kept = first.getCompleted();
        assertFalse(first.isCompleted());

        // A fresh Metafile and disk over the same folder: init and resume read back the bytes
        // already there, so the second start reports at least what the first kept before any tick.
        Metafile again = new Metafile(new FileInputStream(swarm.torrentFile));
        PlainFileSystemTorrentDisk disk = new PlainFileSystemTorrentDisk(again, downloads);
        Torrent second = start(again, disk, 0);
        assertTrue(second.getCompleted() >= kept);
        tickUntil(second::isCompleted);
        assertArrayEquals(Swarm.bytes(swarm.files.get(0)), Swarm.bytes(new File(downloads, "set/x.bin")));
        assertArrayEquals(Swarm.bytes(swarm.files.get(1)), Swarm.bytes(new File(downloads, "set/y.bin")));
    }

    @Test
    public void twoDownloadsAtOnceListenOnTwoPorts() throws Exception {
        listener = new IncomingPeerListener(6881);
        // Interrupted at once, since tearDown only stops the listener field.
        IncomingPeerListener second = new IncomingPeerListener(6881);
        second.interrupt();
        assertTrue(listener.getPort() != second.getPort());
    }

    @Test(expected = InvalidBEncodingException.class)
    public void aMalformedTorrentThrows() throws Exception {
        // The info dictionary ends after the key "name" with no value and no closing e, so parsing
        // must throw InvalidBEncodingException.
        new Metafile(new ByteArrayInputStream("d8:announce3:abc4:infod4:name".getBytes()));
    }
}
