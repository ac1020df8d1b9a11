package com.synolio.torrent;

import com.synolio.torrent.disk.TorrentDisk;
import com.synolio.torrent.interfaces.IncTorrent;
import com.synolio.torrent.peer.IncomingPeerListener;
import com.synolio.torrent.peer.PeersManager;

/**
 * One download.
 */
public class Torrent extends Thread implements IncTorrent {
    private final Metafile metafile;
    private final TorrentDisk disk;
    private final IncomingPeerListener listener;
    private final PeersManager peersManager = new PeersManager();

    public Torrent(Metafile metafile, TorrentDisk disk, IncomingPeerListener listener, int maxDownloadRate) {
        this.metafile = metafile;
        this.disk = disk;
        this.listener = listener;
    }

    public Metafile getMetafile() { return metafile; }
    public TorrentDisk getTorrentDisk() { return disk; }
    public long getTotalSize() { return metafile.getLength(); }
    public long getSelectedSize() { return 0; }
    public long getCompleted() { return 0; }
    public long getFileDownloaded(String fileName) { return 0; }
    public int getFileProgress(String fileName) { return 0; }
    public boolean isExistedDownloadFile() { return true; }
    public void setCheck(String fileName, boolean isCheck) { }
    public void startDownload() { }
    public void stopDownload() { }
    public float getSpeed() { return 0; }
    public int getRemainTime() { return 0; }
    public int getProgress() { return 0; }
    public void setMaxPeers(int count) { }
    public int getActivePeers() { return 0; }
    public int getTotalPeers() { return 0; }
    public void setMaxDownloadRate(int rate) { }
    public boolean isNotExistedPeer() { return false; }
    public boolean isPause() { return false; }
    public void removeUncheckFile() { }
    public boolean isCompleted() { return false; }
    public void tick() { }
    public byte[] getPeerId() { return new byte[20]; }
    public PeersManager getPeersManager() { return peersManager; }
    public IncomingPeerListener getIncomingPeerListener() { return listener; }
}
