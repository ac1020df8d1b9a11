/*
 * Sends one announce to an HTTP tracker and turns the reply into peer addresses. trackerRequest
 * builds the query from the torrent's hash, peer id, listening port, byte totals and bytes left.
 * It decodes the bencoded reply with BDecoder, stores the interval and swarm counts in the Tracker
 * fields, and reads either form of the peer list. escape and peer are helpers for the query and
 * for the results.
 */
package com.synolio.torrent.tracker;

import com.synolio.torrent.Torrent;
import com.synolio.torrent.dht.convert.BDecoder;
import com.synolio.torrent.peer.UdpPeerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A tracker reached over HTTP: the announce is a GET, the reply a bencoded dictionary with the
 * peers either compact (6 bytes each) or as a list of dictionaries, or a "failure reason".
 */
public class HttpTracker extends Tracker {

    public HttpTracker(String announce) {
        super(announce);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<UdpPeerInfo> trackerRequest(Torrent torrent, String event) throws IOException {
        // Stamped before the request is sent, so a failed announce is also recorded as an attempt.
        lastRequestTime = System.currentTimeMillis();
        // Uses & instead of ? when the announce URL already has a query. left is the total length
        // minus the completed bytes, for example 1,000,000 - 262,144 = 737,856.
        StringBuilder url = new StringBuilder(announce).append(announce.contains("?") ? '&' : '?')
                .append("info_hash=").append(escape(torrent.getMetafile().getInfoSha1()))
                .append("&peer_id=").append(escape(torrent.getPeerId()))
                .append("&port=").append(torrent.getIncomingPeerListener().getPort())
                .append("&uploaded=").append(torrent.getPeersManager().getUploaded())
                .append("&downloaded=").append(torrent.getPeersManager().getDownloaded())
                .append("&left=").append(torrent.getMetafile().getLength() - torrent.getTorrentDisk().getCompleted())
                .append("&compact=1&numwant=50");
        // An empty event marks a regular announce and adds no parameter.
        if (event.length() > 0) {
            url.append("&event=").append(event);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        Map<String, Object> reply;
        InputStream in = connection.getInputStream();
        try {
            Object decoded = new BDecoder(BDecoder.readAll(in)).decode();
            if (!(decoded instanceof Map)) {
                throw new IOException("Bad tracker reply");
            }
            reply = (Map<String, Object>) decoded;
        } finally {
            in.close();
        }
        // A failure reason takes the place of a normal reply; its text becomes the exception
        // message.
        if (reply.get("failure reason") != null) {
            throw new IOException(BDecoder.string(reply.get("failure reason")));
        }
        // Falls back to 1800 s when the interval is missing or is not an integer.
        interval = reply.get("interval") instanceof Long ? (Long) reply.get("interval") : 1800L;
        complete = (Long) reply.get("complete");
        incomplete = (Long) reply.get("incomplete");

        ArrayList<UdpPeerInfo> peers = new ArrayList<UdpPeerInfo>();
        Object list = reply.get("peers");
        if (list instanceof byte[]) {
            byte[] compact = (byte[]) list;
            // Each compact entry is 4 address bytes and a big-endian port, so 0x1A 0xE1 gives
            // 6881. A trailing piece shorter than 6 bytes is skipped, so 13 bytes give two peers.
            for (int i = 0; i + 6 <= compact.length; i += 6) {
                peers.add(peer(InetAddress.getByAddress(java.util.Arrays.copyOfRange(compact, i, i + 4)),
                        ((compact[i + 4] & 0xff) << 8) | (compact[i + 5] & 0xff)));
            }
        } else if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> p = (Map<String, Object>) o;
                // Entries carrying our own peer id are left out; entries without any id are kept.
                if (p.get("peer id") == null || !java.util.Arrays.equals((byte[]) p.get("peer id"), torrent.getPeerId())) {
                    peers.add(peer(InetAddress.getByName(BDecoder.string(p.get("ip"))), ((Long) p.get("port")).intValue()));
                }
            }
        }
        return peers;
    }

    private static UdpPeerInfo peer(InetAddress address, int port) {
        UdpPeerInfo info = new UdpPeerInfo();
        info.setAddress(address);
        info.setPort(port);
        return info;
    }

    private static String escape(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Escapes every byte, not only the unsafe ones, as %XX in upper-case hex: 0x0a becomes
            // %0A, and -1 masked to 0xff becomes %FF.
            s.append(String.format("%%%02X", b & 0xff));
        }
        return s.toString();
    }
}
