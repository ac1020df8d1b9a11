/*
 * Plays the receiving phone in a two-process transfer. It waits for the QR image the sender leaves
 * in the shared work folder and points the app's camera at it through a system property. It then
 * feeds the app a scan that shows one network and a join that succeeds, and drives the questions
 * and the transfer screen. Each test sets this phone's Wi-Fi address and puts files into Download
 * before it starts the services and calls join(), so the app's questions about existing files
 * match what the test wrote. The sender's method for the same scenario runs at the same time in
 * another process.
 */
package com.synolio.ezFileManager.transmission;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.Explorer;
import com.synolio.ezFileManager.transmission.view.ReqDownloadCheckDialog;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receiving phone: it finds the sender's network, reads the passphrase from the sender's QR
 * code through the camera, joins and receives into Download, continuing the files it already has
 * part of.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = P2pRadio.class)
public class ReceiverSide extends ShareSide {

    /**
     * The bytes the sender sends for a path under send, read from the shared work folder; they are
     * used to seed partial files and to compare what arrived.
     */
    private byte[] sent(String path) throws Exception {
        return Files.readAllBytes(new File(work, "send/" + path).toPath());
    }

    /** Finds the sender's network, reads its QR code and joins it; the receiving screen. */
    private Wd2WifiSendActivity join() throws Exception {
        File qr = new File(work, "qr.png");
        // Blocks until the sender has published its QR code. The sender renames the image into
        // place only after it is written, so its existence means the image is complete.
        phone.waitFor("the sender's QR code", 120000, qr::exists);
        // The app's camera reads this file, so a scan yields the sender's passphrase.
        System.setProperty("ezfilemanager.camera.image", qr.getPath());

        Explorer explorer = new Explorer(phone, null);
        Wd2WifiSendActivity screen = openSharing(explorer, R.id.menuReceive);
        WifiManager wifi = Phone.app().getSystemService(WifiManager.class);
        // Robolectric makes no real scan, so one result with the sender's network name is set,
        // followed by the broadcast the system would send.
        ScanResult network = new ScanResult();
        network.SSID = NETWORK;
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        Phone.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView networks = (ListView) screen.findViewById(R.id.lvDevice);
        // The list must show exactly that one network before its first row is clicked.
        phone.waitFor("the network list", 10000, () -> networks.getAdapter().getCount() == 1);
        networks.performItemClick(null, 0, 0);
        // Joining adds a configured network. Its key must be the passphrase from the QR code,
        // wrapped in the double quotes Android uses for a WPA passphrase.
        phone.waitFor("the join", 20000, () -> !wifi.getConfiguredNetworks().isEmpty());
        assertEquals("\"p2p-secret-7\"", wifi.getConfiguredNetworks().get(0).preSharedKey);

        // Once joined, this phone gets its own address with the sender's address as its DHCP
        // gateway, followed by the connected-state broadcast.
        wifi(RECEIVER, SENDER);
        Phone.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        return screen;
    }

    /** The row of a file on the transfer screen, once the transfer lists it. */
    private android.view.View row(Wd2WifiSendActivity screen, String name) {
        // Only rows the ListView currently has as children are searched; a missing list or a name
        // not shown gives null.
        ListView rows = (ListView) screen.findViewById(R.id.lvTrans);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (name.equals(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.tvFileName)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private boolean receiving(Wd2WifiSendActivity screen, String name) {
        android.view.View row = row(screen, name);
        // True only mid-transfer: a row not yet shown reads as 0 and a finished one as 100, and
        // neither counts.
        int progress = row == null ? 0 : ((android.widget.ProgressBar) row.findViewById(R.id.pbFile)).getProgress();
        return progress > 0 && progress < 100;
    }

    @Test
    public void receivesResumesSkipsOverwritesAndCancelsOneFile() throws Exception {
        // No gateway yet, since this phone is not on the sender's network until join().
        wifi(RECEIVER, null);
        new File(download(), "Docs/sub").mkdirs();
        Files.write(new File(download(), "a.jpg").toPath(), Arrays.copyOf(sent("a.jpg"), 1000));
        Files.write(new File(download(), "Docs/b.pdf").toPath(), "old b".getBytes());
        Files.write(new File(download(), "Docs/sub/c.txt").toPath(), "old c".getBytes());
        phone.startServices();
        Wd2WifiSendActivity screen = join();

        // The answer for each existing file, as the asserts below check: the centre button
        // completes a.jpg from its partial copy, the left keeps the old b.pdf and the right
        // replaces c.txt.
        java.util.Map<String, Integer> answers = new java.util.HashMap<>();
        answers.put("a.jpg", R.id.btnCenter);
        answers.put("b.pdf", R.id.btnLeft);
        answers.put("c.txt", R.id.btnRight);
        for (int asked = 0; asked < 3; asked++) {
            phone.waitFor("a question", 120000, () -> Phone.dialog(screen, ReqDownloadCheckDialog.class) != null);
            android.view.View question = Phone.dialog(screen, ReqDownloadCheckDialog.class);
            String name = ((android.widget.TextView) question.findViewById(R.id.tvContent)).getText().toString();
            // remove lets each answer be used once; a name asked twice or not in the map yields
            // null, and the unboxing throws, failing the test.
            question.findViewById(answers.remove(name)).performClick();
            // Gives the answered dialog time to close, since the wait above would otherwise find
            // it again.
            phone.idle(300);
        }
        phone.waitFor("big.bin arriving", 60000, () -> receiving(screen, "big.bin"));
        // Cancels only this file while it is partly received.
        row(screen, "big.bin").findViewById(R.id.btnTransReq).performClick();

        phone.waitFor("the end of the transfer", 120000, () -> {
            Button end = (Button) screen.findViewById(R.id.btnEnd);
            return end != null && "Completed".equals(end.getText().toString());
        });
        assertArrayEquals(sent("a.jpg"), Files.readAllBytes(new File(download(), "a.jpg").toPath()));
        assertArrayEquals("old b".getBytes(), Files.readAllBytes(new File(download(), "Docs/b.pdf").toPath()));
        assertArrayEquals(sent("Docs/sub/c.txt"), Files.readAllBytes(new File(download(), "Docs/sub/c.txt").toPath()));
        assertArrayEquals(sent("Docs/sub/d.txt"), Files.readAllBytes(new File(download(), "Docs/sub/d.txt").toPath()));
        org.junit.Assert.assertFalse(row(screen, "big.bin").findViewById(R.id.btnTransReq).isEnabled());
        File big = new File(download(), "Docs/big.bin");
        // The cancelled file's button is disabled, and Docs/big.bin is either absent or shorter
        // than the file that was sent.
        org.junit.Assert.assertTrue(!big.exists() || big.length() < sent("Docs/big.bin").length);
    }

    @Test
    public void cancelsTheWholeTransfer() throws Exception {
        wifi(RECEIVER, null);
        new File(download(), "Docs/sub").mkdirs();
        // Two existing files, so without the all box there would be two questions.
        Files.write(new File(download(), "Docs/sub/c.txt").toPath(), "old c".getBytes());
        Files.write(new File(download(), "Docs/sub/d.txt").toPath(), "old d".getBytes());
        phone.startServices();
        Wd2WifiSendActivity screen = join();
        phone.waitFor("a question", 120000, () -> Phone.dialog(screen, ReqDownloadCheckDialog.class) != null);
        ((CheckBox) Phone.dialog(screen, ReqDownloadCheckDialog.class).findViewById(R.id.cbAll)).setChecked(true);
        Phone.dialog(screen, ReqDownloadCheckDialog.class).findViewById(R.id.btnRight).performClick();
        phone.idle(2000);
        assertEquals(null, Phone.dialog(screen, ReqDownloadCheckDialog.class));
        phone.waitFor("big.bin arriving", 60000, () -> receiving(screen, "big.bin"));
        // Pressed while big.bin is still arriving, the end button cancels the whole transfer; the
        // screen must finish and show this toast.
        screen.findViewById(R.id.btnEnd).performClick();
        phone.waitFor("the cancel", 30000, screen::isFinishing);
        assertEquals("The transfer was cancelled.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
