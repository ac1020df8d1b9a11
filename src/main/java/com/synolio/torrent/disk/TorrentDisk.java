package com.synolio.torrent.disk;

import com.synolio.torrent.interfaces.IncTorrentDisk;

import java.io.IOException;

/**
 * Storage of the pieces of a torrent. Pieces arrive in blocks of BLOCK bytes; a piece counts as
 * completed once all its blocks are in and its SHA-1 matches.
 */
public abstract class TorrentDisk implements IncTorrentDisk {
    public static final int BLOCK = 16384;

    public abstract int getPieceCount();

    /**
     * Keeps a block; true when it completed its piece and the piece proved right.
     */
    public abstract boolean write(int piece, int begin, byte[] block) throws IOException;

    public abstract byte[] read(int piece, int begin, int length) throws IOException;

    public abstract boolean hasBlock(int piece, int begin);

    /**
     * Whether the piece is completed and kept whole on disk, so that it can be served.
     */
    public abstract boolean isStored(int piece);

    /**
     * Bytes of the file at index that lie in completed pieces.
     */
    public abstract long getFileCompleted(int index);

    /**
     * Creates the checked files that are missing; true when some of them held data already.
     */
    public abstract boolean createFiles(DiskCreateListener listener) throws IOException;
}
