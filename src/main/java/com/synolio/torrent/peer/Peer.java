package com.synolio.torrent.peer;

/**
 * One connection to another BitTorrent client.
 */
public class Peer {
}
