package com.synolio.torrent.disk;

import com.synolio.torrent.Metafile;
import com.synolio.torrent.file.TorrentFileInformation;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the pieces in the torrent's own files under a download folder.
 */
public class PlainFileSystemTorrentDisk extends TorrentDisk {
    private final Metafile metafile;
    private final File dir;

    public PlainFileSystemTorrentDisk(Metafile metafile, File dir) {
        this.metafile = metafile;
        this.dir = dir;
    }

    public boolean init(DiskCreateListener listener, boolean forceValidation) {
        return false;
    }

    public ArrayList<TorrentFileInformation> getTorrentFileInfo() {
        return metafile.getFileList();
    }

    public boolean isCompleted(int pieceIndex) {
        return false;
    }

    public Long getCompleted() {
        return 0L;
    }

    public File multiTorrentDirectory() {
        return new File(dir, metafile.getName());
    }

    public int getLength(int pieceIndex) {
        return 0;
    }

    public void resume(ResumeListener listener) {
    }

    public void close() {
    }

    public boolean isLeakMemory() {
        return false;
    }

    public int getDownloaded(int pieceIndex) {
        return 0;
    }

    public void initStop() {
    }
}
