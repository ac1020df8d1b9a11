package com.synolio.torrent.peer;

/**
 * The peers of one torrent.
 */
public class PeersManager {

    public long getDownloaded() {
        return 0;
    }

    public long getUploaded() {
        return 0;
    }

    public int getActivePeersNumber() {
        return 0;
    }
}
