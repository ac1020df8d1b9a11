package com.synolio.torrent.peer;

import java.net.InetAddress;

/**
 * Address and port of a peer that a tracker gave.
 */
public class UdpPeerInfo {
    private InetAddress address;
    private int port;

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
