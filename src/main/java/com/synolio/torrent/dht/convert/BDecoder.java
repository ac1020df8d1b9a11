/*
 * Parses a whole bencoded buffer by recursive descent from a single position index, checking every
 * length and terminator and throwing InvalidBEncodingException on bad input. getInfoBytes returns
 * the byte span of the top-level info value recorded during decode, so it gives null until decode
 * has met that key.
 */
package com.synolio.torrent.dht.convert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads bencoded data: integers as Long, strings as byte[], lists as ArrayList and dictionaries as
 * LinkedHashMap with String keys. The raw bytes of the top-level "info" value are kept, because
 * the info-hash is taken over them as they stand in the file.
 */
public class BDecoder {
    /**
     * The complete input; pos moves through it during decode.
     */
    private final byte[] data;
    private int pos;
    /**
     * Start and exclusive end of the info value, both -1 until a top-level info key is seen.
     */
    private int infoStart = -1;
    private int infoEnd = -1;

    public BDecoder(byte[] data) {
        this.data = data;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until end of stream, which read signals with -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Decodes one whole value; anything malformed, cut short or followed by more bytes throws.
     */
    public Object decode() throws InvalidBEncodingException {
        // Resetting pos lets decode run again on the same buffer.
        pos = 0;
        Object value = value(0);
        if (pos != data.length) {
            throw new InvalidBEncodingException("Trailing data at " + pos);
        }
        return value;
    }

    public byte[] getInfoBytes() {
        if (infoStart < 0) {
            return null;
        }
        byte[] info = new byte[infoEnd - infoStart];
        System.arraycopy(data, infoStart, info, 0, info.length);
        return info;
    }

    private int peek() throws InvalidBEncodingException {
        if (pos >= data.length) {
            throw new InvalidBEncodingException("Unexpected end of data");
        }
        return data[pos];
    }

    /**
     * depth is 0 only inside the outermost dictionary, so only its own info key is recorded.
     */
    private Object value(int depth) throws InvalidBEncodingException {
        int c = peek();
        if (c == 'i') {
            pos++;
            long n = number('e');
            return n;
        } else if (c == 'l') {
            pos++;
            ArrayList<Object> list = new ArrayList<Object>();
            // If the closing e is missing, peek throws at the end of the data instead of looping.
            while (peek() != 'e') {
                list.add(value(depth + 1));
            }
            pos++;
            return list;
        } else if (c == 'd') {
            pos++;
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            while (peek() != 'e') {
                // Keys are decoded as UTF-8 strings; a repeated key keeps its last value.
                String key = string(bytes());
                // start is taken after the key, so the span covers only the value, from the info
                // dictionary's opening d to its closing e.
                int start = pos;
                map.put(key, value(depth + 1));
                if (depth == 0 && key.equals("info")) {
                    infoStart = start;
                    infoEnd = pos;
                }
            }
            pos++;
            return map;
        } else if (c >= '0' && c <= '9') {
            return bytes();
        }
        throw new InvalidBEncodingException("Unknown type '" + (char) c + "' at " + pos);
    }

    private byte[] bytes() throws InvalidBEncodingException {
        long length = number(':');
        // A length longer than the bytes left is rejected before anything is allocated; e.g. 9:abc
        // at the end of the data throws.
        if (length < 0 || length > data.length - pos) {
            throw new InvalidBEncodingException("Bad string length " + length);
        }
        byte[] b = new byte[(int) length];
        System.arraycopy(data, pos, b, 0, b.length);
        pos += b.length;
        return b;
    }

    /**
     * Consumes everything up to the terminator and parses it; e.g. i42e gives 42 and the 4 of
     * 4:spam gives 4. An empty or non-numeric run throws.
     */
    private long number(char end) throws InvalidBEncodingException {
        int start = pos;
        while (peek() != end) {
            pos++;
        }
        try {
            long n = Long.parseLong(new String(data, start, pos - start, "US-ASCII"));
            pos++;
            return n;
        } catch (Exception e) {
            throw new InvalidBEncodingException("Bad number at " + start);
        }
    }

    public static String string(Object bytes) {
        try {
            return new String((byte[]) bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
