package com.synolio.torrent.disk;

import com.synolio.torrent.interfaces.IncTorrentDisk;

/**
 * Storage of the pieces of a torrent.
 */
public abstract class TorrentDisk implements IncTorrentDisk {
}
