/*
 * Keeps one torrent's peer list and byte totals behind the object's own lock. getPeers returns a
 * copy, so callers can loop over it while peers are added or removed.
 */
package com.synolio.torrent.peer;

import java.util.ArrayList;

/**
 * The connections of one torrent and the bytes they moved.
 */
public class PeersManager {
    private final ArrayList<Peer> peers = new ArrayList<Peer>();
    private long downloaded;
    private long uploaded;

    public synchronized ArrayList<Peer> getPeers() {
        return new ArrayList<Peer>(peers);
    }

    /**
     * Refuses a peer whose address equals one already held (same IP and port) and returns false,
     * so the caller can drop the duplicate.
     */
    public synchronized boolean add(Peer peer) {
        for (Peer p : peers) {
            if (p.getAddress().equals(peer.getAddress())) {
                return false;
            }
        }
        return peers.add(peer);
    }

    public synchronized void remove(Peer peer) {
        peers.remove(peer);
    }

    public synchronized int size() {
        return peers.size();
    }

    public synchronized void addDownloaded(long bytes) {
        downloaded += bytes;
    }

    public synchronized void addUploaded(long bytes) {
        uploaded += bytes;
    }

    public synchronized long getDownloaded() {
        return downloaded;
    }

    public synchronized long getUploaded() {
        return uploaded;
    }

    /**
     * Counts only peers that finished the handshake and are not closed.
     */
    public synchronized int getActivePeersNumber() {
        int active = 0;
        for (Peer p : peers) {
            if (p.isConnected()) {
                active++;
            }
        }
        return active;
    }
}
