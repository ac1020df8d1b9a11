package com.synolio.torrent.tracker;

import com.synolio.torrent.Metafile;
import com.synolio.torrent.Swarm;
import com.synolio.torrent.Torrent;
import com.synolio.torrent.disk.PlainFileSystemTorrentDisk;
import com.synolio.torrent.peer.IncomingPeerListener;
import com.synolio.torrent.peer.UdpPeerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Announces over UDP (BEP 15) to a tracker on 127.0.0.1 that records the event of each announce.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpTrackerTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void eachAnnounceCarriesItsOwnEventAndALostConnectIsSentAgain() throws Exception {
        // Port 80, the port an announce URL without one goes to.
        final DatagramSocket server = new DatagramSocket(80, InetAddress.getByName("127.0.0.1"));
        final List<Integer> events = new ArrayList<>();
        final List<Integer> addresses = new ArrayList<>();
        // A one-slot array so the lambda can count connect requests.
        final int[] connects = {0};
        Thread tracker = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                    server.receive(packet);
                    ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                    ByteBuffer out = ByteBuffer.allocate(26);
                    // A 16-byte packet is a connect request; dropping the first makes the client
                    // send it again.
                    if (packet.getLength() == 16 && connects[0]++ == 0) {
                        continue; // The first connect request is lost on the way.
                    } else if (packet.getLength() == 16) {
                        // Connect reply: action 0, the transaction id from offset 12, connection
                        // id 77.
                        out.putInt(0).putInt(in.getInt(12)).putLong(77);
                    } else {
                        // Announce request offsets: event at 80 (0 none, 1 completed, 2 started, 3
                        // stopped), IP at 84, where 0 means the sender's address.
                        events.add(in.getInt(80));
                        addresses.add(in.getInt(84));
                        out.putInt(1).putInt(in.getInt(12)).putInt(60).putInt(0).putInt(1)
                                .put(new byte[]{127, 0, 0, 1}).putShort((short) 7000);
                    }
                    // Sends out.position() bytes, so a connect reply is 16 bytes, not the 26
                    // allocated.
                    server.send(new DatagramPacket(out.array(), out.position(), packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // The test is over.
            }
        });
        tracker.start();
        // The Swarm only makes a one-file .torrent; its HTTP tracker is stopped at once.
        Swarm swarm = new Swarm(work.getRoot(), "one", "one", 1000);
        swarm.stop();
        Metafile meta = new Metafile(new FileInputStream(swarm.torrentFile));
        IncomingPeerListener listener = new IncomingPeerListener(6881);
        Torrent torrent = new Torrent(meta, new PlainFileSystemTorrentDisk(meta, work.newFolder("d")), listener, 0);
        UdpTracker udp = new UdpTracker("udp://127.0.0.1:" + server.getLocalPort() + "/announce");

        List<UdpPeerInfo> peers = udp.trackerRequest(torrent, "started");
        udp.trackerRequest(torrent, "");
        udp.trackerRequest(torrent, "completed");
        udp.trackerRequest(torrent, "stopped");
        // No port in the URL, so this announce goes to port 80, where the same server listens.
        new UdpTracker("udp://127.0.0.1/announce").trackerRequest(torrent, "started");
        server.close();
        listener.interrupt();

        // started, "", completed, stopped, started map to 2, 0, 1, 3, 2.
        assertEquals(java.util.Arrays.asList(2, 0, 1, 3, 2), events);
        assertEquals(java.util.Arrays.asList(0, 0, 0, 0, 0), addresses);
        assertEquals(7000, peers.get(0).getPort());
        assertEquals(Long.valueOf(60), udp.getInterval());
    }
}
