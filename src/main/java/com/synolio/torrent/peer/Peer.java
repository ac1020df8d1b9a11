/*
 * Runs one connection to another client on its own thread. run opens the socket for an outgoing
 * peer or reuses the one the listener accepted, sends our handshake, checks the reply when
 * outgoing, then reads length-prefixed messages and passes each to handle. handle updates the
 * peer's state and calls back into the torrent. Other threads call the send methods; out
 * serialises them, so nothing is sent until run has created it. The pieces set has its own lock
 * and the request count uses this. close marks the peer closed, closes the socket and reports it
 * to the torrent.
 */
package com.synolio.torrent.peer;

import com.synolio.torrent.Torrent;
import com.synolio.torrent.peer.message.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.BitSet;

/**
 * One connection to another client, speaking the BitTorrent wire protocol: handshake,
 * keep-alive, choke, unchoke, interested, not interested, have, bitfield, request, piece and
 * cancel. Its thread reads the messages and hands them to the torrent.
 */
public class Peer extends Thread {
    /**
     * Message ids: handle switches on the first payload byte, and the send methods write the id
     * right after the length prefix.
     */
    public static final int CHOKE = 0, UNCHOKE = 1, INTERESTED = 2, NOT_INTERESTED = 3, HAVE = 4,
            BITFIELD = 5, REQUEST = 6, PIECE = 7, CANCEL = 8;
    /**
     * The length byte (octal 023, decimal 19) followed by the 19-character protocol name, 20 bytes
     * in all, which handshake copies to offset 0.
     */
    private static final byte[] PROTOCOL = "\023BitTorrent protocol".getBytes();

    private final Torrent torrent;
    private final InetSocketAddress address;
    /**
     * Null for an outgoing peer until run connects it. For an incoming peer the constructor sets
     * it, and run uses that null test to tell the two apart.
     */
    private Socket socket;
    /**
     * Created in run once connected; until then sendPayload and sendKeepAlive drop what they are
     * given. It is also the lock that keeps messages written by different threads from
     * interleaving.
     */
    private DataOutputStream out;
    /**
     * Pieces the other side announced by have or bitfield. It is guarded by its own monitor
     * because the reading thread writes it while other threads call hasPiece.
     */
    private final BitSet pieces = new BitSet();
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * Our choke and interest state, guarded by this. Both start in the protocol's initial state,
     * choking and not interested, so the setters only send a message on a change.
     */
    private boolean amChoking = true;
    private boolean amInterested;
    private volatile boolean peerChoking = true;
    private volatile boolean peerInterested;
    /**
     * Requests sent and not yet answered by a piece or withdrawn by a cancel, clamped so it never
     * goes below zero.
     */
    private int outstanding;
    /**
     * Time of the last write; sendKeepAlive compares it against its 100 s threshold.
     */
    private long lastSent;

    /**
     * A peer this client connects to.
     */
    public Peer(Torrent torrent, InetSocketAddress address) {
        this.torrent = torrent;
        this.address = address;
    }

    /**
     * A peer that connected to this client and whose handshake was read.
     */
    public Peer(Torrent torrent, Socket socket) {
        this(torrent, (InetSocketAddress) socket.getRemoteSocketAddress());
        // A non-null socket makes run skip connecting and skip reading a reply handshake, because
        // the listener already read that one.
        this.socket = socket;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void run() {
        try {
            boolean incoming = socket != null;
            if (!incoming) {
                socket = new Socket();
                // The connect has a 10 s limit and runs on this peer's own thread, so a slow
                // address holds up only this connection.
                socket.connect(address, 10000);
            }
            // 150 s with no message at all, keep-alives included, makes a read throw, which ends
            // the connection through the finally.
            socket.setSoTimeout(150000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            synchronized (out) {
                out.write(handshake(torrent.getMetafile().getInfoSha1(), torrent.getPeerId()));
                out.flush();
            }
            if (!incoming) {
                byte[] reply = new byte[68];
                in.readFully(reply);
                // Bytes 28 to 47 of the reply hold the info-hash and bytes 48 to 67 the peer id. A
                // different hash, or our own id (a connection to ourselves), ends the connection.
                if (!Arrays.equals(Arrays.copyOfRange(reply, 28, 48), torrent.getMetafile().getInfoSha1())
                        || Arrays.equals(Arrays.copyOfRange(reply, 48, 68), torrent.getPeerId())) {
                    throw new IOException("Wrong torrent or own connection");
                }
            }
            // Set only after the handshake, so isConnected leaves out peers that are still
            // connecting.
            connected = true;
            torrent.onConnected(this);
            while (!closed) {
                int length = in.readInt();
                // A zero length is a keep-alive with no id byte; reading it only restarts the read
                // timeout.
                if (length == 0) {
                    continue;
                }
                // Lengths above 4 MiB (4,194,304 bytes) are rejected before the buffer is
                // allocated. A message carrying a full block is 9 + 16384 = 16393 bytes, well
                // inside that limit.
                if (length < 0 || length > 4 * 1024 * 1024) {
                    throw new IOException("Bad message length " + length);
                }
                byte[] message = new byte[length];
                in.readFully(message);
                handle(message);
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            close();
        }
    }

    private void handle(byte[] m) throws IOException {
        // A view of the payload after the id byte, so each getInt reads the next big-endian field
        // starting at offset 1.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(m, 1, m.length - 1);
        switch (m[0]) {
            case CHOKE:
                peerChoking = true;
                torrent.onChoked(this);
                break;
            case UNCHOKE:
                peerChoking = false;
                // Being unchoked is when requests may flow, so the torrent is asked right away to
                // send them.
                torrent.requestBlocks(this);
                break;
            case INTERESTED:
                peerInterested = true;
                torrent.onInterested(this);
                break;
            case NOT_INTERESTED:
                peerInterested = false;
                break;
            case HAVE:
                synchronized (pieces) {
                    pieces.set(b.getInt());
                }
                torrent.onPieces(this);
                break;
            case BITFIELD:
                synchronized (pieces) {
                    for (int i = 0; i < (m.length - 1) * 8; i++) {
                        // Bit i is in byte i / 8, most significant bit first. Piece 10 is byte 1
                        // with mask 0x80 >> 2 = 0x20.
                        if ((m[1 + i / 8] & (0x80 >> (i % 8))) != 0) {
                            pieces.set(i);
                        }
                    }
                }
                torrent.onPieces(this);
                break;
            case REQUEST:
                torrent.onRequest(this, new Request(b.getInt(), b.getInt(), b.getInt()));
                break;
            case PIECE:
                int index = b.getInt();
                int begin = b.getInt();
                // The block starts after the id (1 byte), index (4) and begin (4), at offset 9.
                byte[] block = Arrays.copyOfRange(m, 9, m.length);
                synchronized (this) {
                    // Each piece answers one request. The clamp covers a block that arrives after
                    // its request was cancelled.
                    outstanding = Math.max(0, outstanding - 1);
                }
                torrent.onBlock(this, index, begin, block);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the 68-byte handshake: 20 protocol bytes, 8 reserved bytes left at zero, the 20-byte
     * info-hash at offset 28 and the 20-byte peer id at offset 48.
     */
    static byte[] handshake(byte[] infoHash, byte[] peerId) {
        byte[] h = new byte[68];
        System.arraycopy(PROTOCOL, 0, h, 0, 20);
        System.arraycopy(infoHash, 0, h, 28, 20);
        System.arraycopy(peerId, 0, h, 48, 20);
        return h;
    }

    private void send(int id, int... ints) {
        sendPayload(id, null, ints);
    }

    /**
     * Frames a message as a 4-byte length that counts the id, the int fields and the payload,
     * followed by those. A request is 1 + 3 * 4 = 13 bytes; a piece with a 16384-byte block is 1 +
     * 8 + 16384 = 16393. A write failure only closes the socket, so the reading thread does the
     * rest of the cleanup.
     */
    private void sendPayload(int id, byte[] payload, int... ints) {
        if (out == null || closed) {
            return;
        }
        try {
            synchronized (out) {
                out.writeInt(1 + ints.length * 4 + (payload == null ? 0 : payload.length));
                out.writeByte(id);
                for (int i : ints) {
                    out.writeInt(i);
                }
                if (payload != null) {
                    out.write(payload);
                }
                out.flush();
                lastSent = System.currentTimeMillis();
            }
        } catch (IOException e) {
            closeSocket();
        }
    }

    public void sendKeepAlive() {
        // Writes the bare zero length only when more than 100 s have passed since the last send,
        // so frequent calls send nothing extra.
        if (out != null && System.currentTimeMillis() - lastSent > 100000) {
            try {
                synchronized (out) {
                    out.writeInt(0);
                    out.flush();
                    lastSent = System.currentTimeMillis();
                }
            } catch (IOException e) {
                closeSocket();
            }
        }
    }

    public void sendBitfield(BitSet have, int count) {
        // Rounds up to whole bytes: 10 pieces need (10 + 7) / 8 = 2 bytes. Set bits at or above
        // count are left out.
        byte[] field = new byte[(count + 7) / 8];
        for (int i = have.nextSetBit(0); i >= 0 && i < count; i = have.nextSetBit(i + 1)) {
            field[i / 8] |= 0x80 >> (i % 8);
        }
        sendPayload(BITFIELD, field);
    }

    public void sendHave(int piece) {
        send(HAVE, piece);
    }

    public synchronized void setChoking(boolean choking) {
        // Sending only on a change keeps repeated calls from sending the same message again.
        if (amChoking != choking) {
            amChoking = choking;
            send(choking ? CHOKE : UNCHOKE);
        }
    }

    public synchronized void setInterested(boolean interested) {
        if (amInterested != interested) {
            amInterested = interested;
            send(interested ? INTERESTED : NOT_INTERESTED);
        }
    }

    public synchronized void sendRequest(Request r) {
        // Counted before sending, under the same lock as the decrements in handle and sendCancel.
        outstanding++;
        send(REQUEST, r.getIndex(), r.getBegin(), r.getLength());
    }

    public synchronized void sendCancel(Request r) {
        outstanding = Math.max(0, outstanding - 1);
        send(CANCEL, r.getIndex(), r.getBegin(), r.getLength());
    }

    public void sendPiece(int index, int begin, byte[] block) {
        sendPayload(PIECE, block, index, begin);
    }

    public boolean hasPiece(int piece) {
        synchronized (pieces) {
            return pieces.get(piece);
        }
    }

    public synchronized int getOutstanding() {
        return outstanding;
    }

    public synchronized boolean isChoking() {
        return amChoking;
    }

    public boolean isPeerChoking() {
        return peerChoking;
    }

    public boolean isPeerInterested() {
        return peerInterested;
    }

    public boolean isConnected() {
        // False both before the handshake finishes and after close.
        return connected && !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closing the socket ends the reading thread, which then calls close.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }

    public void close() {
        // Returns early on a peer already marked closed, so run's finally does not report a peer
        // that another caller already closed.
        if (closed) {
            return;
        }
        closed = true;
        closeSocket();
        torrent.onClosed(this);
    }
}
