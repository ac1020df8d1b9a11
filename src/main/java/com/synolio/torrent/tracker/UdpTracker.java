/*
 * Announces a torrent to a tracker over UDP and returns the peers it lists. trackerRequest splits
 * the announce string into host and port, opens a datagram socket connected to that address, and
 * first calls connectionRequest for a connection id, since the announce packet must carry it. It
 * then sends one announce with the torrent's transfer counts and event, checks the reply, stores
 * interval and swarm counts in the inherited fields, and decodes 6-byte peer entries. The socket
 * is closed on each return path.
 */
package com.synolio.torrent.tracker;

import android.util.Log;

import com.synolio.torrent.Torrent;
import com.synolio.torrent.peer.UdpPeerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;

public class UdpTracker extends Tracker
{
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = true;

	//magic connection_id of the connect request
	private static final long UDP_CONNECT_REQUEST_MAGIC = 0x41727101980L;
	/**
	 * Receive buffer of 512 bytes; a longer datagram is cut to this length, so at most (512 - 20)
	 * / 6 = 82 peers are read from one reply.
	 */
	private static final int UDP_PACKET_LENGTH = 0x200;
	/**
	 * Source of the random transaction ids that each reply must echo back.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Id from the last connect handshake; 0 means none was obtained.
	 */
	private long connectionId = 0;
	
	public UdpTracker(String announce)
	{
		super(announce);
	}

	/**
	 * event is matched case-insensitively against "started", "completed" and "stopped", and
	 * anything else is sent as no event. Returns an empty list on any malformed reply, and throws
	 * if the announce reply times out.
	 */
	public ArrayList<UdpPeerInfo> trackerRequest(Torrent torrent, String event) throws MalformedURLException, IOException
	{
        String host = null;
        String port = null;
        // Set before any network step, so it records the attempt even when the request fails.
        lastRequestTime = System.currentTimeMillis();
        // A port follows the host only when a ':' comes after the one of "udp://".
        if (this.announce.indexOf(":", 6) >= 0)
        {
            host = this.announce.substring(6, this.announce.lastIndexOf(":"));
            if (this.announce.lastIndexOf(":")+1 < this.announce.lastIndexOf("/"))
            {
                port = this.announce.substring(this.announce.lastIndexOf(":")+1, this.announce.lastIndexOf("/"));
            }
            else
            {
                port = this.announce.substring(this.announce.lastIndexOf(":")+1, this.announce.length());
            }
        }
        else
        {
            int index = this.announce.lastIndexOf("/");

            // An index below 6 means the only '/' characters are those of the scheme, so the host
            // runs to the end.
            if (index < 6)
            {
                host = this.announce.substring(6, this.announce.length());
            }
            else
            {
                host = this.announce.substring(6, this.announce.lastIndexOf("/"));
            }
        }

        ArrayList<UdpPeerInfo> peers = new ArrayList<UdpPeerInfo>();

        InetSocketAddress socketAddress = null;

        if (port == null)
        {
            // With no port given, port 80 is used.
            socketAddress = new InetSocketAddress(host, 80);
        }
        else
        {
            socketAddress = new InetSocketAddress(host, Integer.parseInt(port));
        }

        DatagramSocket socket = new DatagramSocket();
        socket.connect(socketAddress);

        // The announce below cannot be built without this id.
        connectionId = connectionRequest(socket, socketAddress);
        if (connectionId == 0)
        {
            Log.e(TAG, "Invalid Connection Id!!");
            socket.close();
            return peers;
        }

        // "started" allows 9 passes (i from 8 down to 0) and other events allow 2.
        int retries = 8;
        if (!event.equalsIgnoreCase("started"))
        {
            retries = 1;
        }

        //Send announce request
        for (int i = retries; i >= 0; i--)
        {
            // 98 bytes: 8 connection id, 4 action, 4 transaction id, 20 info hash, 20 peer id, 3 ×
            // 8 for downloaded/uploaded/left, then 4 each for event, IP, key and wanted count, and
            // 2 for port. The hash and peer id must be exactly 20 bytes, or put overflows the
            // buffer.
            ByteBuffer byteBuffer = ByteBuffer.allocate(98);
            byteBuffer.putLong(connectionId);
            // Action 1 is announce.
            byteBuffer.putInt(1);
            // A fresh id each pass means only a reply to this packet can match.
            int transactionId = RANDOM.nextInt();
            byteBuffer.putInt(transactionId);
            byteBuffer.put(torrent.getMetafile().getInfoSha1());
            byteBuffer.put(torrent.getPeerId());
            byteBuffer.putLong(torrent.getPeersManager().getDownloaded());
            byteBuffer.putLong(torrent.getPeersManager().getUploaded());
            // Bytes left equal the total length minus the completed bytes.
            byteBuffer.putLong(torrent.getMetafile().getLength()-torrent.getTorrentDisk().getCompleted());
            // Events: 0 none, 1 completed, 2 started, 3 stopped.
            if (event.equalsIgnoreCase("started"))
            {
                byteBuffer.putInt(2);
            }
            else if (event.equalsIgnoreCase("completed"))
            {
                byteBuffer.putInt(1);
            }
            else if (event.equalsIgnoreCase("stopped"))
            {
                byteBuffer.putInt(3);
            }
            else
            {
                byteBuffer.putInt(0);
            }
            // IP 0 lets the tracker take the address this announce comes from.
            byteBuffer.putInt(0);
            int key = 0;
            byteBuffer.putInt(key);
            // Asks for up to 50 peers.
            byteBuffer.putInt(50);

            // Listening port in big-endian order, e.g. 6881 = 0x1AE1 gives bytes 0x1A, 0xE1.
            byte[] portAsBytes = new byte[2];
            portAsBytes[0] |= (byte) ((torrent.getIncomingPeerListener().getPort() & 0xFF00) >> 8);
            portAsBytes[1] |= (byte) (torrent.getIncomingPeerListener().getPort() & 0xFF);
            byteBuffer.put(portAsBytes);

            // The buffer is filled exactly to capacity, so the whole array is sent.
            DatagramPacket packet = new DatagramPacket(byteBuffer.array(), byteBuffer.capacity(), socketAddress);

            socket.send(packet);

            //Receive announce packet
            packet = new DatagramPacket(new byte[ UDP_PACKET_LENGTH ], UDP_PACKET_LENGTH);
            // With no reply within 5 seconds, receive throws SocketTimeoutException out of this
            // method, after the socket is closed.
            socket.setSoTimeout(5000);
            try
            {
                socket.receive(packet);
            } catch (IOException e)
            {
                socket.close();
                throw e;
            }

            // Only the received length is wrapped, so the remaining() checks see the real reply
            // size.
            ByteBuffer byteBufferDataInput = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());

            if (byteBufferDataInput.remaining() < 8)
            {
                Log.e(TAG, "Invalid packet size!");
                socket.close();
                return peers;
            }

            // Mark and reset put the position back at 0, so the size check counts the whole reply.
            // The action is read again after that check.
            byteBufferDataInput.mark();
            int action = byteBufferDataInput.getInt();

            byteBufferDataInput.reset();

            // A reply is a 20-byte header (action, transaction id, interval, leechers, seeders)
            // plus 6 bytes per peer. For example, 32 bytes is two peers, while 30 is rejected.
            if ((byteBufferDataInput.remaining() < 20) || ((byteBufferDataInput.remaining() - 20) % 6 != 0))
            {
                Log.e(TAG, "Invalid announce response message size!");
                socket.close();
                return peers;
            }


            action = byteBufferDataInput.getInt();
            // Any other action, including an error reply that passed the size check, ends with an
            // empty list.
            if (action != 1)
            {
                Log.e(TAG, "Invalid action code for announce response!");
                socket.close();
                return peers;
            }

            //Transaction Id
            if (byteBufferDataInput.getInt() != transactionId)
            {
                Log.e(TAG, "Invalid transaction id for announce response!");
                socket.close();
                return peers;
            }
            int interval = byteBufferDataInput.getInt();
            int leechers = byteBufferDataInput.getInt();
            int seeders = byteBufferDataInput.getInt();

            //Tracker parameters
            this.interval = (long) interval;
            this.incomplete = (long) leechers;
            this.complete = (long) seeders;

            //Each peer is 4 bytes of IPv4 address and 2 bytes of port
            int peerCount = byteBufferDataInput.remaining() / 6;
            for (int index = 0; index < peerCount; index++)
            {
                byte[] ip_addr = new byte[4];
                byteBufferDataInput.get(ip_addr);

                InetAddress peer_ip = InetAddress.getByAddress(ip_addr);

                // Port is big-endian and unsigned; & 0xff stops sign extension, so 0x1A, 0xE1
                // gives 6881 rather than a negative value.
                int peerPort = (byteBufferDataInput.get() & 0xff) << 8;
                peerPort = peerPort | (byteBufferDataInput.get() & 0xff);

                Log.i(TAG, "peers ip = " + peer_ip.getHostAddress() + " port = " + peerPort);

                UdpPeerInfo udpPeerInfo = new UdpPeerInfo();
                udpPeerInfo.setAddress(peer_ip);
                udpPeerInfo.setPort(peerPort);
                peers.add(udpPeerInfo);
            }

            // The first valid reply ends the loop.
            break;
        }

        socket.close();

        return peers;
	}

    /**
     * Sends a 16-byte connect request up to 9 times and returns the tracker's 64-bit connection
     * id. It returns 0 when a reply is malformed or every attempt fails. Unlike the announce, send
     * and receive failures here are caught and retried.
     */
    private long connectionRequest(DatagramSocket socket, InetSocketAddress socketAddress) throws MalformedURLException, IOException
    {
        int retry = 8;
        long connectionId = 0;

        for (int i = retry; i >= 0; i--)
        {
            //ConnectRequest
            ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            // Fixed protocol id that marks a connect request.
            byteBuffer.putLong(UDP_CONNECT_REQUEST_MAGIC);
            // Action 0 is connect.
            byteBuffer.putInt(0);
            int transactionId = RANDOM.nextInt();
            byteBuffer.putInt(transactionId);

            DatagramPacket packet = new DatagramPacket(byteBuffer.array(), byteBuffer.capacity(), socketAddress);

            try
            {
                // A failed send is only printed. The receive that follows then fails and the loop
                // tries again.
                socket.send(packet);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            //Receive connect packet
            packet = new DatagramPacket(new byte[ UDP_PACKET_LENGTH ], UDP_PACKET_LENGTH);
            // 5 seconds per attempt, so up to about 45 seconds in all before 0 is returned.
            socket.setSoTimeout(5000);
            // A lost or late reply sends the request again.
            try
            {
                socket.receive(packet);
            } catch (Exception e)
            {
                e.printStackTrace();
                continue;
            }

            ByteBuffer byteBufferDataInput = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());

            if (byteBufferDataInput.remaining() < 8)
            {
                Log.e(TAG, "Invalid packet size!");
                return 0;
            }

            byteBufferDataInput.mark();

            //Action
            int action = byteBufferDataInput.getInt();

            Log.i(TAG, "action = " + action);

            byteBufferDataInput.reset();

            // A connect reply is exactly 16 bytes: action, transaction id and the 8-byte
            // connection id.
            if (byteBufferDataInput.remaining() != 16)
            {
                Log.e(TAG, "Invalid connect response message size!");
                return 0;
            }

            action = byteBufferDataInput.getInt();
            if (action != 0)
            {
                Log.e(TAG, "Invalid action code for announce response!");
                return 0;
            }

            //Transaction Id
            if (byteBufferDataInput.getInt() != transactionId)
            {
                Log.e(TAG, "Invalid transaction id for connect response!");
                return 0;
            }
            // Stored by the caller and placed at the start of every announce packet.
            connectionId = byteBufferDataInput.getLong();

            break;
        }

        return connectionId;
    }

}
