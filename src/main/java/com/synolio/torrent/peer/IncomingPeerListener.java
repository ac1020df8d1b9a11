package com.synolio.torrent.peer;

import com.synolio.torrent.Torrent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts connections from other clients, reads their handshake and hands each one to the
 * torrent with that info-hash. When the port asked for is taken, the next free one of the nine
 * after it is used; getPort tells which.
 */
public class IncomingPeerListener extends Thread {
    private final ServerSocket server;
    private final CopyOnWriteArrayList<Torrent> torrents = new CopyOnWriteArrayList<Torrent>();

    public IncomingPeerListener(int port) throws IOException {
        ServerSocket bound = null;
        for (int p = port; bound == null; p++) {
            try {
                bound = new ServerSocket(p);
            } catch (IOException e) {
                if (p >= port + 9) {
                    throw e;
                }
            }
        }
        server = bound;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void addTorrent(Torrent torrent) {
        torrents.addIfAbsent(torrent);
    }

    public void removeTorrent(Torrent torrent) {
        torrents.remove(torrent);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handOn(socket);
                    }
                }).start();
            } catch (IOException e) {
                // Closed by interrupt, or a failed accept.
            }
        }
    }

    private void handOn(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            byte[] handshake = new byte[68];
            new DataInputStream(socket.getInputStream()).readFully(handshake);
            byte[] infoHash = Arrays.copyOfRange(handshake, 28, 48);
            for (Torrent torrent : torrents) {
                if (Arrays.equals(infoHash, torrent.getMetafile().getInfoSha1())
                        && !Arrays.equals(Arrays.copyOfRange(handshake, 48, 68), torrent.getPeerId())) {
                    torrent.addPeer(new Peer(torrent, socket));
                    return;
                }
            }
            socket.close();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /**
     * Closes the socket, which ends the accept loop.
     */
    @Override
    public void interrupt() {
        try {
            server.close();
        } catch (IOException e) {
            // Already closed.
        }
        super.interrupt();
    }
}
