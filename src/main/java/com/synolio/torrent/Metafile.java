/*
 * Parses a whole .torrent file in the constructor, which reads and closes the stream and sets
 * every field; the getters only return them. The info hash is the SHA-1 of the bytes
 * decoder.getInfoBytes returns after decoding. Trackers from announce and announce-list are merged
 * without duplicates. The file list comes from info's files list, or for a single-file torrent
 * from name and length. A missing required key or a non-dictionary where one is needed throws
 * InvalidBEncodingException.
 */
package com.synolio.torrent;

import com.synolio.torrent.dht.convert.BDecoder;
import com.synolio.torrent.dht.convert.InvalidBEncodingException;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.interfaces.IncMetafile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A .torrent file: its trackers, its files in the order of the file and the SHA-1 of each piece.
 */
public class Metafile implements IncMetafile {
    private String name;
    private String comment;
    private String createdBy;
    private long creationDate;
    private long length;
    private boolean singleFile;
    private int pieceLength;
    private byte[] pieces;
    private byte[] infoSha1;
    private ArrayList<String> announceList = new ArrayList<String>();
    private ArrayList<TorrentFileInformation> fileList = new ArrayList<TorrentFileInformation>();

    public Metafile(InputStream in) throws IOException, NoSuchAlgorithmException {
        BDecoder decoder = new BDecoder(BDecoder.readAll(in));
        // The caller's stream is closed here, so it cannot be read again after construction.
        in.close();
        Map<String, Object> root = dictionary(decoder.decode());
        Map<String, Object> info = dictionary(root.get("info"));
        // getInfoBytes is read only after decode has walked the whole input; this hash is the info
        // hash that names the torrent to trackers and peers.
        infoSha1 = MessageDigest.getInstance("SHA-1").digest(decoder.getInfoBytes());

        if (root.get("announce") != null) {
            // The single announce URL, when present, comes first in the list.
            announceList.add(BDecoder.string(root.get("announce")));
        }
        if (root.get("announce-list") instanceof List) {
            // announce-list is a list of tiers, each a list of URLs; the tiers are flattened in
            // order, and a URL already in the list, such as a repeat of announce, is skipped.
            for (Object tier : (List<?>) root.get("announce-list")) {
                for (Object url : (List<?>) tier) {
                    String announce = BDecoder.string(url);
                    if (!announceList.contains(announce)) {
                        announceList.add(announce);
                    }
                }
            }
        }
        comment = root.get("comment") == null ? null : BDecoder.string(root.get("comment"));
        createdBy = root.get("created by") == null ? null : BDecoder.string(root.get("created by"));
        // creation date is seconds since 1970, and multiplying by 1000 gives milliseconds:
        // 1,000,000,000 becomes 1,000,000,000,000. A missing or non-integer value gives 0.
        creationDate = root.get("creation date") instanceof Long ? (Long) root.get("creation date") * 1000 : 0;

        name = BDecoder.string(required(info, "name"));
        pieceLength = ((Long) required(info, "piece length")).intValue();
        pieces = (byte[]) required(info, "pieces");
        // Each piece hash is a 20-byte SHA-1, so pieces must be a whole multiple of 20: 60 bytes
        // means 3 pieces.
        if (pieceLength <= 0 || pieces.length % 20 != 0) {
            throw new InvalidBEncodingException("Bad piece length or piece hashes");
        }
        if (info.get("files") instanceof List) {
            for (Object f : (List<?>) info.get("files")) {
                Map<String, Object> file = dictionary(f);
                StringBuilder path = new StringBuilder();
                for (Object part : (List<?>) required(file, "path")) {
                    // The path parts are joined with "/", with none before the first: ["dir",
                    // "a.txt"] becomes "dir/a.txt".
                    path.append(path.length() == 0 ? "" : "/").append(BDecoder.string(part));
                }
                addFile(path.toString(), (Long) required(file, "length"));
            }
        } else {
            // Without a files list the torrent is one file, named by name and sized by info's own
            // length.
            singleFile = true;
            addFile(name, (Long) required(info, "length"));
        }
    }

    private void addFile(String path, long fileLength) {
        TorrentFileInformation information = new TorrentFileInformation();
        information.setFileName(path);
        information.setFileLength(fileLength);
        fileList.add(information);
        // length adds up the sizes of all files, which gives the total bytes of the torrent.
        length += fileLength;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dictionary(Object value) throws InvalidBEncodingException {
        if (!(value instanceof Map)) {
            throw new InvalidBEncodingException("Dictionary expected");
        }
        return (Map<String, Object>) value;
    }

    private static Object required(Map<String, Object> map, String key) throws InvalidBEncodingException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidBEncodingException("Missing " + key);
        }
        return value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Milliseconds since 1970, 0 when the file gives none.
     */
    @Override
    public Long getCreationDate() {
        return creationDate;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getFileCnt() {
        return fileList.size();
    }

    @Override
    public boolean isSingleFile() {
        return singleFile;
    }

    @Override
    public ArrayList<TorrentFileInformation> getFileList() {
        // The list itself is returned, so a caller's changes show in this metafile.
        return fileList;
    }

    public byte[] getInfoSha1() {
        return infoSha1;
    }

    public ArrayList<String> getAnnounceList() {
        return announceList;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    public int getPieceCount() {
        return pieces.length / 20;
    }

    public byte[] getPieceHash(int index) {
        byte[] hash = new byte[20];
        // Copies hash number index out of pieces: index 2 reads bytes 40 to 59. An index of
        // getPieceCount() or more makes arraycopy throw.
        System.arraycopy(pieces, index * 20, hash, 0, 20);
        return hash;
    }
}
