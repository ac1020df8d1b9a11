/*
 * Round-trips one TorrentFileHistory holding one DownloadFileDetail through
 * TorrentFileHistoryToJson and JsonToTorrentFileHistory, and checks that every field set comes
 * back equal.
 */
package com.synolio.torrent.history;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * Saved histories come back as they were written.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentHistoryConvertTest {

    @Test
    public void aHistoryComesBackAsItWasSaved() {
        // Every field gets a value other than Java's default (null, 0 or false), so a field the
        // conversion drops or misreads would come back different.
        TorrentFileHistory history = new TorrentFileHistory();
        history.setTorrentFilePath("/sdcard/Download/a.torrent");
        history.setDownloadPath("/sdcard/Download");
        history.setState(TorrentFileHistory.State.PAUSE);
        history.setError(TorrentFileHistory.Error.MEMORYLEAK);
        history.setProgress(42);
        history.setPauseSize(4200);
        history.setTotalSize(10000);
        DownloadFileDetail file = new DownloadFileDetail();
        file.fileName = "dir/b.bin";
        file.isCheck = true;
        file.progress = 50;
        file.pauseSize = 300;
        history.setDownloadFileInfo(new ArrayList<>(Collections.singletonList(file)));

        // The single history goes out as a one-element list, and the first element of the list
        // read back is checked.
        TorrentFileHistory back = TorrentHistoryConvert.JsonToTorrentFileHistory(
                TorrentHistoryConvert.TorrentFileHistoryToJson(new ArrayList<>(Collections.singletonList(history)))).get(0);

        assertEquals("/sdcard/Download/a.torrent", back.getTorrentFilePath());
        assertEquals("/sdcard/Download", back.getDownloadPath());
        // The enums come back as the same constants, PAUSE and MEMORYLEAK.
        assertEquals(TorrentFileHistory.State.PAUSE, back.getState());
        assertEquals(TorrentFileHistory.Error.MEMORYLEAK, back.getError());
        assertEquals(42, back.getProgress());
        assertEquals(4200, back.getPauseSize());
        assertEquals(10000, back.getTotalSize());
        // The file detail comes back inside its history, as the first entry of
        // getDownloadFileInfo().
        DownloadFileDetail f = back.getDownloadFileInfo().get(0);
        assertEquals("dir/b.bin", f.fileName);
        assertEquals(true, f.isCheck);
        assertEquals(50, f.progress);
        assertEquals(300, f.pauseSize);
    }
}
