/*
 * Drives one torrent's download and upload through the tracker, peer and disk classes.
 * startDownload registers with the incoming-peer listener and starts a background announce. tick,
 * called periodically, re-announces when a tracker's interval has passed, turns known addresses
 * into live peers, expires stale block requests and recomputes speed and remaining time. The peer
 * callbacks feed requestBlocks, which picks blocks of wanted pieces and records them in the
 * requested map, so a block already asked for is not asked again until its request is dropped. The
 * monitor of this object guards known, requested, wanted and the rate window, which the announce
 * thread, peer callbacks and tick all touch.
 */
package com.synolio.torrent;

import com.synolio.torrent.disk.TorrentDisk;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.interfaces.IncTorrent;
import com.synolio.torrent.peer.IncomingPeerListener;
import com.synolio.torrent.peer.Peer;
import com.synolio.torrent.peer.PeersManager;
import com.synolio.torrent.peer.UdpPeerInfo;
import com.synolio.torrent.peer.message.Request;
import com.synolio.torrent.pieceChooser.RequestExtended;
import com.synolio.torrent.tracker.HttpTracker;
import com.synolio.torrent.tracker.Tracker;
import com.synolio.torrent.tracker.UdpTracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * One download. startDownload announces to the trackers and returns at once; tick, called about
 * once a second, announces again when due, connects peers, requests blocks of the pieces of the
 * checked files and updates speed (MB/s), remaining time (s) and peer counts. Pieces on disk are
 * served to the peers that ask for them.
 */
public class Torrent implements IncTorrent {
    /**
     * At most this many block requests are kept outstanding per peer.
     */
    private static final int PIPELINE = 16;
    /**
     * Milliseconds after which tick forgets an unanswered request, so nextRequest can offer that
     * block again to any peer.
     */
    private static final long REQUEST_TIMEOUT = 30000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Metafile metafile;
    private final TorrentDisk disk;
    private final IncomingPeerListener listener;
    private final PeersManager peersManager = new PeersManager();
    /**
     * Twenty bytes sent as this client's peer id, filled in by the constructor.
     */
    private final byte[] peerId = new byte[20];
    private final ArrayList<Tracker> trackers = new ArrayList<Tracker>();
    /**
     * Addresses learned from trackers but not yet tried; insertion order is kept and a repeated
     * address is stored once.
     */
    private final LinkedHashSet<InetSocketAddress> known = new LinkedHashSet<InetSocketAddress>();
    /**
     * Outstanding block requests keyed by key(piece, begin); nextRequest skips any key present
     * here.
     */
    private final HashMap<Long, RequestExtended> requested = new HashMap<Long, RequestExtended>();
    /**
     * Pieces covered by the files checked for download, rebuilt by updateWanted.
     */
    private final BitSet wanted = new BitSet();
    /**
     * Limit in KiB per tick window; zero or less means no limit.
     */
    private volatile int maxDownloadRate;
    private volatile int maxPeers = 50;
    private volatile boolean started, stopped, announcing, answered, completedAnnounced;
    /**
     * Bytes requested since the last tick. requestBlocks stops once this reaches maxDownloadRate
     * KiB, and tick resets it, so the limit applies per tick period.
     */
    private long windowBytes;
    private long lastTick, lastDownloaded;
    private float speed;
    private int remainTime;

    public Torrent(Metafile metafile, TorrentDisk disk, IncomingPeerListener listener, int maxDownloadRate) {
        this.metafile = metafile;
        this.disk = disk;
        this.listener = listener;
        this.maxDownloadRate = maxDownloadRate;
        // The peer id is this eight-byte prefix followed by twelve random ASCII digits.
        System.arraycopy("-EZ0100-".getBytes(), 0, peerId, 0, 8);
        for (int i = 8; i < 20; i++) {
            peerId[i] = (byte) ('0' + RANDOM.nextInt(10));
        }
        // Announce URLs with any other scheme are skipped, so trackers may stay empty, and
        // announce then does nothing.
        for (String announce : metafile.getAnnounceList()) {
            if (announce.startsWith("udp://")) {
                trackers.add(new UdpTracker(announce));
            } else if (announce.startsWith("http")) {
                trackers.add(new HttpTracker(announce));
            }
        }
        updateWanted();
    }

    private synchronized void updateWanted() {
        wanted.clear();
        for (TorrentFileInformation info : metafile.getFileList()) {
            if (info.isDownloadCheck() && info.getFileLength() > 0) {
                // BitSet.set excludes its upper bound, hence lastPiece + 1. Zero-length files are
                // skipped because they have no bytes to fetch, even though they are assigned a
                // piece.
                wanted.set(info.getFirstPiece(), info.getLastPiece() + 1);
            }
        }
    }

    @Override
    public void startDownload() {
        started = true;
        lastTick = System.currentTimeMillis();
        listener.addTorrent(this);
        announce("started");
    }

    private void announce(final String event) {
        // Only one announce thread runs at a time; an event asked for while one is running is
        // dropped.
        if (announcing || trackers.isEmpty()) {
            return;
        }
        announcing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every tracker is asked in turn; a failure on one does not stop the others.
                for (Tracker tracker : trackers) {
                    try {
                        ArrayList<UdpPeerInfo> peers = tracker instanceof UdpTracker
                                ? ((UdpTracker) tracker).trackerRequest(Torrent.this, event)
                                : ((HttpTracker) tracker).trackerRequest(Torrent.this, event);
                        // tick reads known on another thread, so additions take the lock.
                        synchronized (Torrent.this) {
                            for (UdpPeerInfo peer : peers) {
                                // Skips this client's own listening socket, which a tracker may
                                // return to its caller.
                                if (!isSelf(peer.getAddress(), peer.getPort())) {
                                    known.add(new InetSocketAddress(peer.getAddress(), peer.getPort()));
                                }
                            }
                        }
                        // Set once any tracker has answered; isNotExistedPeer reports no peers
                        // only after that.
                        answered = true;
                    } catch (Exception e) {
                        // This tracker is asked again when its interval has passed.
                    }
                }
                announcing = false;
            }
        }).start();
    }

    private boolean isSelf(InetAddress address, int port) {
        try {
            // Counts as self only on this client's port with an address that is loopback, wildcard
            // or bound to a local interface; a lookup failure counts as not self.
            return port == listener.getPort() && (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void tick() {
        if (stopped) {
            return;
        }
        long now = System.currentTimeMillis();
        // The completed event is sent only once, and on that tick the periodic check is skipped.
        if (isCompleted() && !completedAnnounced) {
            completedAnnounced = true;
            announce("completed");
        } else {
            for (Tracker tracker : trackers) {
                Long last = tracker.getLastRequestTime();
                Long interval = tracker.getInterval();
                // The interval is in seconds, defaulting to 30 when the tracker has given none.
                // One due tracker is enough, because announce asks all of them.
                if (last == null || now - last >= (interval == null ? 30 : interval) * 1000) {
                    announce("");
                    break;
                }
            }
        }
        synchronized (this) {
            Iterator<InetSocketAddress> it = known.iterator();
            // Each address is taken off known whether or not the manager accepts it, so a refused
            // or duplicate address is not tried again until a tracker returns it.
            while (it.hasNext() && peersManager.size() < maxPeers) {
                Peer peer = new Peer(this, it.next());
                it.remove();
                if (peersManager.add(peer)) {
                    peer.start();
                }
            }
            // Dropping expired entries lets nextRequest offer those blocks again.
            Iterator<RequestExtended> old = requested.values().iterator();
            while (old.hasNext()) {
                if (now - old.next().getMillisTimeStamp() > REQUEST_TIMEOUT) {
                    old.remove();
                }
            }
            windowBytes = 0;
            long downloaded = peersManager.getDownloaded();
            if (now > lastTick) {
                // Bytes per millisecond times 1000 over 1048576 gives MiB/s; e.g. 2097152 bytes in
                // 1000 ms gives 2.0. The now > lastTick check avoids a division by zero.
                speed = (downloaded - lastDownloaded) * 1000f / (now - lastTick) / 1048576f;
            }
            // Remaining selected bytes over bytes per second; e.g. 10485760 bytes left at 2.0
            // gives 5 s. The result is zero when speed is zero.
            remainTime = speed > 0 ? (int) ((getSelectedSize() - getCompleted()) / (speed * 1048576f)) : 0;
            lastDownloaded = downloaded;
            lastTick = now;
        }
        // Runs outside the lock, since onPieces takes the monitor itself for each peer.
        for (Peer peer : peersManager.getPeers()) {
            if (peer.isConnected()) {
                peer.sendKeepAlive();
                onPieces(peer);
            }
        }
    }

    /**
     * Packs piece into the high 32 bits and begin into the low ones; e.g. piece 3, begin 16384
     * gives 0x0000000300004000.
     */
    private static long key(int piece, int begin) {
        return ((long) piece << 32) | begin;
    }

    /**
     * Keeps up to PIPELINE blocks asked of the peer, within the download rate.
     */
    public synchronized void requestBlocks(Peer peer) {
        // Nothing is asked of a choking peer, since it would not answer.
        if (stopped || !peer.isConnected() || peer.isPeerChoking()) {
            return;
        }
        while (peer.getOutstanding() < PIPELINE
                && (maxDownloadRate <= 0 || windowBytes < maxDownloadRate * 1024L)) {
            RequestExtended request = nextRequest(peer);
            if (request == null) {
                return;
            }
            // The peer is recorded on the request so dropRequests can find it on choke or close.
            request.getPeers().add(peer);
            requested.put(key(request.getIndex(), request.getBegin()), request);
            windowBytes += request.getLength();
            peer.sendRequest(request);
        }
    }

    /**
     * Walks wanted pieces in ascending order, skipping verified pieces and those the peer lacks,
     * and returns the first block that is neither received nor outstanding; the last block of a
     * piece is cut to what remains. Runs under the lock held by requestBlocks.
     */
    private RequestExtended nextRequest(Peer peer) {
        for (int piece = wanted.nextSetBit(0); piece >= 0; piece = wanted.nextSetBit(piece + 1)) {
            if (disk.isCompleted(piece) || !peer.hasPiece(piece)) {
                continue;
            }
            int length = disk.getLength(piece);
            for (int begin = 0; begin < length; begin += TorrentDisk.BLOCK) {
                if (!disk.hasBlock(piece, begin) && !requested.containsKey(key(piece, begin))) {
                    return new RequestExtended(piece, begin, Math.min(TorrentDisk.BLOCK, length - begin));
                }
            }
        }
        return null;
    }

    /**
     * True when the peer has at least one wanted, unverified piece; this sets the interested flag.
     */
    private synchronized boolean needs(Peer peer) {
        for (int piece = wanted.nextSetBit(0); piece >= 0; piece = wanted.nextSetBit(piece + 1)) {
            if (!disk.isCompleted(piece) && peer.hasPiece(piece)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advertises only the pieces isStored reports, so a piece that touches an unchecked file is
     * not offered; nothing is sent when no piece qualifies.
     */
    public void onConnected(Peer peer) {
        BitSet have = new BitSet();
        for (int piece = 0; piece < disk.getPieceCount(); piece++) {
            if (disk.isStored(piece)) {
                have.set(piece);
            }
        }
        if (!have.isEmpty()) {
            peer.sendBitfield(have, disk.getPieceCount());
        }
    }

    /**
     * Called when the peer's pieces may have changed and on every tick: it updates interest, then
     * tops up requests.
     */
    public void onPieces(Peer peer) {
        peer.setInterested(needs(peer));
        requestBlocks(peer);
    }

    public void onInterested(Peer peer) {
        // Unchokes any peer that says it is interested; there is no other choking policy.
        peer.setChoking(false);
    }

    public synchronized void onChoked(Peer peer) {
        dropRequests(peer);
    }

    /**
     * Removes every request that names this peer so its blocks can go to others; callers hold the
     * lock.
     */
    private void dropRequests(Peer peer) {
        Iterator<RequestExtended> it = requested.values().iterator();
        while (it.hasNext()) {
            if (it.next().getPeers().contains(peer)) {
                it.remove();
            }
        }
    }

    public void onBlock(Peer peer, int piece, int begin, byte[] block) {
        synchronized (this) {
            // The block counts as answered even if the disk later rejects it.
            requested.remove(key(piece, begin));
        }
        peersManager.addDownloaded(block.length);
        try {
            // write returns true only when this block completed a piece that passed its hash; have
            // is sent only if the piece is also servable.
            if (disk.write(piece, begin, block) && disk.isStored(piece)) {
                for (Peer p : peersManager.getPeers()) {
                    if (p.isConnected()) {
                        p.sendHave(piece);
                    }
                }
            }
        } catch (IOException e) {
            // The disk is full: isLeakMemory now says so.
        }
        // Lets the sender fill the request slot this block freed.
        onPieces(peer);
    }

    public void onRequest(Peer peer, Request request) {
        // Requests over 128 KiB, requests from choked peers and requests for pieces not fully
        // stored get no reply.
        if (peer.isChoking() || request.getLength() > 131072 || !disk.isStored(request.getIndex())) {
            return;
        }
        try {
            byte[] data = disk.read(request.getIndex(), request.getBegin(), request.getLength());
            peer.sendPiece(request.getIndex(), request.getBegin(), data);
            peersManager.addUploaded(data.length);
        } catch (IOException e) {
            // The piece could not be read; the peer asks again or elsewhere.
        }
    }

    public synchronized void onClosed(Peer peer) {
        peersManager.remove(peer);
        dropRequests(peer);
    }

    /**
     * A peer that connected to this client.
     */
    public void addPeer(Peer peer) {
        // An incoming peer is closed when the torrent is stopped, when maxPeers is reached or when
        // the manager refuses it.
        if (stopped || peersManager.size() >= maxPeers || !peersManager.add(peer)) {
            peer.close();
            return;
        }
        peer.start();
    }

    @Override
    public void stopDownload() {
        // Set first, so tick, requestBlocks and addPeer refuse new work while connections close.
        stopped = true;
        listener.removeTorrent(this);
        interrupt();
        // The announce runs on its own thread, so disk.close does not wait for it.
        announce("stopped");
        disk.close();
    }

    /**
     * Closes every connection.
     */
    public void interrupt() {
        for (Peer peer : peersManager.getPeers()) {
            peer.close();
        }
    }

    /**
     * Position in the metafile's file list, the same index the disk uses in getFileCompleted; -1
     * when no file has that name.
     */
    private int indexOf(String fileName) {
        ArrayList<TorrentFileInformation> files = metafile.getFileList();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getFileName().equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setCheck(String fileName, boolean isCheck) {
        int index = indexOf(fileName);
        if (index < 0) {
            return;
        }
        metafile.getFileList().get(index).setDownloadCheck(isCheck);
        // Only the wanted set changes here; new requests follow on the next onPieces.
        updateWanted();
        // Files are created only once the download has started; a newly checked file is then grown
        // to its full length.
        if (isCheck && started) {
            try {
                disk.createFiles(null);
            } catch (IOException e) {
                // isLeakMemory tells when the disk is full.
            }
        }
    }

    @Override
    public long getSelectedSize() {
        long size = 0;
        for (TorrentFileInformation info : metafile.getFileList()) {
            if (info.isDownloadCheck()) {
                size += info.getFileLength();
            }
        }
        return size;
    }

    @Override
    public long getCompleted() {
        long done = 0;
        ArrayList<TorrentFileInformation> files = metafile.getFileList();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isDownloadCheck()) {
                done += disk.getFileCompleted(i);
            }
        }
        return done;
    }

    @Override
    public int getProgress() {
        long selected = getSelectedSize();
        // An empty selection counts as 100; e.g. 250 of 1000 bytes gives 25.
        return selected == 0 ? 100 : (int) (getCompleted() * 100 / selected);
    }

    @Override
    public long getFileDownloaded(String fileName) {
        int index = indexOf(fileName);
        return index < 0 ? 0 : disk.getFileCompleted(index);
    }

    @Override
    public int getFileProgress(String fileName) {
        int index = indexOf(fileName);
        if (index < 0) {
            return 0;
        }
        long length = metafile.getFileList().get(index).getFileLength();
        // A zero-length file counts as done.
        return length == 0 ? 100 : (int) (disk.getFileCompleted(index) * 100 / length);
    }

    @Override
    public synchronized boolean isCompleted() {
        // True when no wanted piece is still unverified, and so also true when nothing is checked.
        for (int piece = wanted.nextSetBit(0); piece >= 0; piece = wanted.nextSetBit(piece + 1)) {
            if (!disk.isCompleted(piece)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isExistedDownloadFile() {
        for (TorrentFileInformation info : metafile.getFileList()) {
            // Checked files of zero length need not exist.
            if (info.isDownloadCheck() && info.getFileLength() > 0 && !info.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void removeUncheckFile() {
        for (TorrentFileInformation info : metafile.getFileList()) {
            if (!info.isDownloadCheck()) {
                // The result of delete is ignored, so a missing file is not an error.
                info.getFile().delete();
            }
        }
    }

    @Override
    public Metafile getMetafile() {
        return metafile;
    }

    @Override
    public TorrentDisk getTorrentDisk() {
        return disk;
    }

    @Override
    public long getTotalSize() {
        return metafile.getLength();
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public int getRemainTime() {
        return remainTime;
    }

    @Override
    public void setMaxPeers(int count) {
        maxPeers = count;
    }

    @Override
    public void setMaxDownloadRate(int rate) {
        maxDownloadRate = rate;
    }

    @Override
    public int getActivePeers() {
        return peersManager.getActivePeersNumber();
    }

    @Override
    public synchronized int getTotalPeers() {
        // Connected peers plus addresses not yet tried.
        return peersManager.size() + known.size();
    }

    @Override
    public synchronized boolean isNotExistedPeer() {
        return answered && peersManager.size() == 0 && known.isEmpty();
    }

    @Override
    public boolean isPause() {
        return stopped;
    }

    public byte[] getPeerId() {
        return peerId;
    }

    public PeersManager getPeersManager() {
        return peersManager;
    }

    public IncomingPeerListener getIncomingPeerListener() {
        return listener;
    }
}
