package com.synolio.torrent.peer.message;

/**
 * The request message: length bytes of piece index from offset begin.
 */
public class Request {
    private final int index;
    private final int begin;
    private final int length;

    public Request(int index, int begin, int length) {
        this.index = index;
        this.begin = begin;
        this.length = length;
    }

    public int getIndex() {
        return index;
    }

    public int getBegin() {
        return begin;
    }

    public int getLength() {
        return length;
    }
}
