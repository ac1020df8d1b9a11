package com.synolio.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An independent swarm on 127.0.0.1 (ttorrent): a tracker, and a torrent of files whose bytes
 * are known. It can seed them, or download them as another client.
 */
public class Swarm {
    /**
     * work/seed/name: the folder of a many-file torrent, or the file itself for a one-file
     * torrent.
     */
    public final File content;
    public final File torrentFile;
    /**
     * Kept in argument order, so tests can compare files.get(i) with the i-th downloaded file.
     */
    public final List<File> files = new ArrayList<>();
    private final com.turn.ttorrent.common.Torrent torrent;
    private final Tracker tracker;
    private final List<Client> clients = new ArrayList<>();

    /** Files under work/seed/name, each path given with its size; a path equal to name makes a one-file torrent. */
    public Swarm(File work, String name, Object... pathsAndSizes) throws Exception {
        content = new File(work, "seed/" + name);
        // Seeded with the name's hash, so the same name gives the same bytes on every run.
        Random random = new Random(name.hashCode());
        // Arguments come in pairs, path then size: "a.bin", 70000, "sub/b.bin", 90001 gives two
        // files, the second in a sub folder.
        for (int i = 0; i < pathsAndSizes.length; i += 2) {
            File file = pathsAndSizes[i].equals(name) ? content : new File(content, (String) pathsAndSizes[i]);
            file.getParentFile().mkdirs();
            byte[] data = new byte[(Integer) pathsAndSizes[i + 1]];
            random.nextBytes(data);
            Files.write(file.toPath(), data);
            files.add(file);
        }
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the tracker can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        URI announce = URI.create("http://127.0.0.1:" + port + "/announce");
        // A one-file torrent only when there is one path and it equals name; otherwise a many-file
        // torrent with 32768-byte pieces and a single announce tier.
        torrent = files.size() == 1 && pathsAndSizes[0].equals(name)
                ? com.turn.ttorrent.common.Torrent.create(files.get(0), announce, "test")
                : com.turn.ttorrent.common.Torrent.create(content, files, 32768,
                Collections.singletonList(Collections.singletonList(announce)), "test");
        torrentFile = new File(work, name + ".torrent");
        try (FileOutputStream out = new FileOutputStream(torrentFile)) {
            torrent.save(out);
        }
        tracker = new Tracker(new InetSocketAddress("127.0.0.1", port));
        tracker.announce(new TrackedTorrent(torrent));
        tracker.start();
    }

    /** Seeds the files. */
    public void seed() throws Exception {
        // The seeder looks in content's parent, where the torrent's name resolves to content, and
        // is marked as already complete.
        Client seeder = new Client(InetAddress.getByName("127.0.0.1"),
                new SharedTorrent(torrent, content.getParentFile(), true));
        clients.add(seeder);
        seeder.share();
    }

    /** Downloads the torrent into dir as another client. */
    public SharedTorrent leech(File dir) throws Exception {
        dir.mkdirs();
        // Returned so the caller can poll isComplete() while the client downloads.
        SharedTorrent shared = new SharedTorrent(torrent, dir);
        Client client = new Client(InetAddress.getByName("127.0.0.1"), shared);
        clients.add(client);
        client.download();
        return shared;
    }

    public static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public void stop() {
        for (Client client : clients) {
            client.stop();
        }
        tracker.stop();
    }
}
