/*
 * Abstract base for torrent activities: subclasses must add torrents, add them by file paths, and
 * expose the slide menu.
 */
package com.synolio.ezFileManager.torrent.view.abstracts;

import com.synolio.ezFileManager.torrent.view.TorrentSlideMenu;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;

public abstract class AbsTorrentActivity extends AbsActivity {

    abstract public void addTorrent();

    abstract public TorrentSlideMenu getTorrentSlideMenu();

    abstract public void addTorrentPath(String[] paths);
}
