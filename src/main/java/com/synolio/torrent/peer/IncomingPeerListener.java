package com.synolio.torrent.peer;

import java.io.IOException;

/**
 * Accepts connections from other clients.
 */
public class IncomingPeerListener extends Thread {
    private final int port;

    public IncomingPeerListener(int port) throws IOException {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
