/*
 * Maps the torrent's continuous byte stream onto one or more files and verifies pieces with SHA-1.
 * The constructor fixes each file's start offset and the pieces it spans. write collects a piece's
 * blocks in a memory buffer; once every block is present and the hash matches, it writes the
 * overlapping ranges to the checked files and marks the piece completed. resume rebuilds the
 * completed set by hashing what the files already hold, and read returns completed data for
 * serving. completed, completedBytes and the partial-piece maps are read and changed only under
 * this object's lock.
 */
package com.synolio.torrent.disk;

import com.synolio.torrent.Metafile;
import com.synolio.torrent.file.TorrentFileInformation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Keeps a torrent in its own files under a download folder: dir/name for one file,
 * dir/name/path for several. Pieces are gathered in memory, checked against their SHA-1 and then
 * written to the files that are checked for download; unchecked files are not written.
 */
public class PlainFileSystemTorrentDisk extends TorrentDisk {
    private final Metafile metafile;
    private final File dir;
    private final ArrayList<TorrentFileInformation> files;
    /**
     * Byte offset at which each file starts within the torrent's stream.
     */
    private final long[] starts;
    private final BitSet completed = new BitSet();
    /**
     * Partial piece data, keyed by piece index, held until every block arrives.
     */
    private final HashMap<Integer, byte[]> buffers = new HashMap<Integer, byte[]>();
    /**
     * Blocks received so far for each buffered piece, indexed by begin / BLOCK.
     */
    private final HashMap<Integer, BitSet> received = new HashMap<Integer, BitSet>();
    private long completedBytes;
    /**
     * Set when a write fails and free space is smaller than what was needed.
     */
    private volatile boolean leakMemory;
    /**
     * createFiles and resume check this to end their loops early; initStop sets it and init clears
     * it.
     */
    private volatile boolean stop;

    public PlainFileSystemTorrentDisk(Metafile metafile, File dir) {
        this.metafile = metafile;
        this.dir = dir;
        this.files = metafile.getFileList();
        this.starts = new long[files.size()];
        int pieceLength = metafile.getPieceLength();
        long offset = 0;
        for (int i = 0; i < files.size(); i++) {
            TorrentFileInformation info = files.get(i);
            // A single-file torrent is stored as dir/name; otherwise each file lies under
            // dir/name.
            info.setFile(metafile.isSingleFile() ? new File(dir, metafile.getName())
                    : new File(multiTorrentDirectory(), info.getFileName()));
            long end = offset + info.getFileLength();
            // last is the file's final byte; for a zero-length file it stays at offset, so the
            // file is placed on the piece where it would begin.
            long last = Math.max(offset, end - 1);
            starts[i] = offset;
            // E.g. pieceLength 262144 and a first file of 300000 bytes give firstPiece 0,
            // lastPiece 1 and lastOffset 37855; the next file starts at 300000, so its firstPiece
            // is 1 and its firstOffset 37856.
            info.setFirstPiece((int) (offset / pieceLength));
            info.setFirstOffset(offset % pieceLength);
            info.setLastPiece((int) (last / pieceLength));
            info.setLastOffset(last % pieceLength);
            // A file shares its first or last piece with a neighbour when that boundary is not a
            // piece boundary; the end of the whole torrent never counts as shared.
            info.setFirstDuplicate(offset % pieceLength != 0);
            info.setLastDuplicate(end % pieceLength != 0 && end != metafile.getLength());
            offset = end;
        }
    }

    @Override
    public synchronized boolean init(DiskCreateListener listener, boolean forceValidation) throws IOException {
        stop = false;
        return createFiles(listener);
    }

    @Override
    public synchronized boolean createFiles(DiskCreateListener listener) throws IOException {
        boolean existing = false;
        long created = 0;
        for (TorrentFileInformation info : files) {
            if (stop) {
                break;
            }
            if (!info.isDownloadCheck()) {
                continue;
            }
            File file = info.getFile();
            // The result is true if any checked file already holds bytes.
            existing |= file.length() > 0;
            file.getParentFile().mkdirs();
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    // Files are only grown to their full length, never shrunk; created totals the
                    // bytes added so far, and the listener gets that running total after each
                    // file.
                    if (raf.length() < info.getFileLength()) {
                        created += info.getFileLength() - raf.length();
                        raf.setLength(info.getFileLength());
                    }
                } finally {
                    raf.close();
                }
            } catch (IOException e) {
                // Flags a full disk when space is short, then rethrows so the caller sees the
                // error.
                leakMemory = file.getUsableSpace() < info.getFileLength();
                throw e;
            }
            if (listener != null) {
                listener.onCreate(created);
            }
        }
        return existing;
    }

    /**
     * Re-hashes what is on disk and marks the pieces that prove right as completed.
     */
    @Override
    public void resume(ResumeListener listener) throws IOException {
        synchronized (this) {
            completed.clear();
            completedBytes = 0;
        }
        // readFiles includes unchecked files here, so a piece proves complete whenever its bytes
        // are present. Each piece takes the lock only briefly, so other calls can proceed during a
        // long scan.
        for (int piece = 0; piece < getPieceCount() && !stop; piece++) {
            byte[] data = readFiles(piece, 0, getLength(piece), false);
            if (data != null && Arrays.equals(sha1(data), metafile.getPieceHash(piece))) {
                synchronized (this) {
                    if (!completed.get(piece)) {
                        completed.set(piece);
                        completedBytes += data.length;
                    }
                }
            }
            if (listener != null) {
                // Reports the bytes scanned through the end of this piece against the total
                // length.
                listener.percent((long) piece * metafile.getPieceLength() + getLength(piece), metafile.getLength());
            }
        }
    }

    @Override
    public synchronized boolean write(int piece, int begin, byte[] block) throws IOException {
        int length = getLength(piece);
        // Rejects blocks of verified pieces, blocks that do not start on a BLOCK boundary and
        // blocks that run past the piece.
        if (completed.get(piece) || begin % BLOCK != 0 || begin + block.length > length) {
            return false;
        }
        byte[] buffer = buffers.get(piece);
        BitSet blocks = received.get(piece);
        if (buffer == null) {
            buffer = new byte[length];
            blocks = new BitSet();
            buffers.put(piece, buffer);
            received.put(piece, blocks);
        }
        System.arraycopy(block, 0, buffer, begin, block.length);
        // A repeated block overwrites the same slot and does not raise the count.
        blocks.set(begin / BLOCK);
        // A piece needs ceil(length / BLOCK) blocks; e.g. a piece two and a half blocks long needs
        // 3.
        if (blocks.cardinality() < (length + BLOCK - 1) / BLOCK) {
            return false;
        }
        // The buffer and block set are dropped before hashing, so a hash mismatch discards the
        // whole piece and it is fetched again.
        buffers.remove(piece);
        received.remove(piece);
        if (!Arrays.equals(sha1(buffer), metafile.getPieceHash(piece))) {
            return false;
        }
        try {
            writeFiles(piece, buffer);
        } catch (IOException e) {
            // Flags a full disk only when space is short; the piece stays incomplete.
            leakMemory = dir.getUsableSpace() < length;
            throw e;
        }
        // Marked only after writeFiles succeeds; completedBytes counts the whole piece, including
        // any part that falls in unchecked files.
        completed.set(piece);
        completedBytes += length;
        return true;
    }

    @Override
    public byte[] read(int piece, int begin, int length) throws IOException {
        byte[] data = readFiles(piece, begin, length, true);
        if (data == null) {
            throw new IOException("Piece " + piece + " is not on disk");
        }
        return data;
    }

    /**
     * Reads from the files that hold the range; null when one of them is missing or short.
     */
    private byte[] readFiles(int piece, int begin, int length, boolean checkedOnly) throws IOException {
        byte[] data = new byte[length];
        long start = (long) piece * metafile.getPieceLength() + begin;
        for (int i = 0; i < files.size(); i++) {
            TorrentFileInformation info = files.get(i);
            // The overlap of the requested range with this file's range; files outside it are
            // skipped.
            long from = Math.max(start, starts[i]);
            long to = Math.min(start + length, starts[i] + info.getFileLength());
            if (from >= to) {
                continue;
            }
            // With checkedOnly, a range that touches an unchecked file also gives null, so read
            // never returns data of an unselected file.
            if (info.getFile().length() < to - starts[i] || (checkedOnly && !info.isDownloadCheck())) {
                return null;
            }
            RandomAccessFile raf = new RandomAccessFile(info.getFile(), "r");
            try {
                raf.seek(from - starts[i]);
                // Copies the overlap into the matching position of data.
                raf.readFully(data, (int) (from - start), (int) (to - from));
            } finally {
                raf.close();
            }
        }
        return data;
    }

    private void writeFiles(int piece, byte[] data) throws IOException {
        long start = (long) piece * metafile.getPieceLength();
        for (int i = 0; i < files.size(); i++) {
            TorrentFileInformation info = files.get(i);
            long from = Math.max(start, starts[i]);
            long to = Math.min(start + data.length, starts[i] + info.getFileLength());
            // Unchecked files are skipped, so their part of the piece is not written.
            if (from >= to || !info.isDownloadCheck()) {
                continue;
            }
            info.getFile().getParentFile().mkdirs();
            RandomAccessFile raf = new RandomAccessFile(info.getFile(), "rw");
            try {
                raf.seek(from - starts[i]);
                raf.write(data, (int) (from - start), (int) (to - from));
            } finally {
                raf.close();
            }
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getPieceCount() {
        return metafile.getPieceCount();
    }

    @Override
    public int getLength(int pieceIndex) {
        long start = (long) pieceIndex * metafile.getPieceLength();
        // Every piece is pieceLength long except the last; e.g. a total of 1000000 and a
        // pieceLength of 262144 give piece 3 a length of 213568.
        return (int) Math.min(metafile.getPieceLength(), metafile.getLength() - start);
    }

    @Override
    public ArrayList<TorrentFileInformation> getTorrentFileInfo() {
        return files;
    }

    @Override
    public synchronized boolean isCompleted(int pieceIndex) {
        return completed.get(pieceIndex);
    }

    @Override
    public synchronized boolean hasBlock(int piece, int begin) {
        // A verified piece has every block; otherwise the partial block set is checked.
        return completed.get(piece) || (received.containsKey(piece) && received.get(piece).get(begin / BLOCK));
    }

    @Override
    public synchronized boolean isStored(int piece) {
        // Stored means verified and every overlapped non-empty file is checked, because only
        // checked files receive the piece's bytes.
        if (!completed.get(piece)) {
            return false;
        }
        for (TorrentFileInformation info : files) {
            if (!info.isDownloadCheck() && info.getFileLength() > 0
                    && info.getFirstPiece() <= piece && piece <= info.getLastPiece()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized long getFileCompleted(int index) {
        TorrentFileInformation info = files.get(index);
        long done = 0;
        for (int piece = info.getFirstPiece(); piece <= info.getLastPiece() && info.getFileLength() > 0; piece++) {
            if (completed.get(piece)) {
                long start = (long) piece * metafile.getPieceLength();
                // Adds only the part of each verified piece that lies inside this file.
                done += Math.min(start + getLength(piece), starts[index] + info.getFileLength()) - Math.max(start, starts[index]);
            }
        }
        return done;
    }

    @Override
    public synchronized Long getCompleted() {
        return completedBytes;
    }

    @Override
    public synchronized int getDownloaded(int pieceIndex) {
        if (completed.get(pieceIndex)) {
            return getLength(pieceIndex);
        }
        BitSet blocks = received.get(pieceIndex);
        // Capped at the piece length because the last block may be short.
        return blocks == null ? 0 : Math.min(blocks.cardinality() * BLOCK, getLength(pieceIndex));
    }

    @Override
    public File multiTorrentDirectory() {
        return new File(dir, metafile.getName());
    }

    @Override
    public synchronized void close() {
        // Partial pieces are discarded, so their blocks must be fetched again.
        buffers.clear();
        received.clear();
    }

    @Override
    public boolean isLeakMemory() {
        return leakMemory;
    }

    @Override
    public void initStop() {
        stop = true;
    }
}
