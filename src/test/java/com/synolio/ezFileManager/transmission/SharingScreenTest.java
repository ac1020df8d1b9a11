/*
 * Robolectric tests that drive the sharing screen, Wd2WifiSendActivity, on one simulated phone
 * with the P2pRadio shadow in place: its help dialog in receive and send mode, the Wi-Fi reset
 * button, leaving with the back key, and joining a listed network with a typed passphrase. Each
 * test starts from receiving(), which opens the screen through the explorer's receive menu; phone,
 * openSharing and NETWORK come from ShareSide. The screen reacts to clicks and broadcasts after
 * they are handled, so each check on a dialog or state is preceded by phone.waitFor with a label,
 * a time limit and the condition to wait for.
 */
package com.synolio.ezFileManager.transmission;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.Explorer;
import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The sharing screen's own jobs, with no second phone: help, the Wi-Fi reset and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pRadio.class)
public class SharingScreenTest extends ShareSide {

    /**
     * Starts the phone's services, then opens the screen from the receive menu item of an explorer
     * opened on no folder (null), so the screen comes up in receive mode.
     */
    private Wd2WifiSendActivity receiving() throws Exception {
        phone.startServices();
        return openSharing(new Explorer(phone, null), R.id.menuReceive);
    }

    private String help(Wd2WifiSendActivity screen) throws Exception {
        // The help button lives in the action bar's custom view, not in the activity's layout, so
        // it is found through getSupportActionBar().
        screen.getSupportActionBar().getCustomView().findViewById(R.id.ibtnHelp).performClick();
        // The dialog appears only after the click has been handled, so the title is read once
        // Phone.dialog finds a DialogAdvice.
        phone.waitFor("the help", 3000, () -> Phone.dialog(screen, DialogAdvice.class) != null);
        // Returns the help title, which differs by mode: "Receiving files" or "Sending files".
        return ((TextView) Phone.dialog(screen, DialogAdvice.class).findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void showsTheHelpOfSendingAndOfReceiving() throws Exception {
        Wd2WifiSendActivity screen = receiving();
        assertEquals("Receiving files", help(screen));
        // phone.turn returns the screen to use afterwards; the wait holds until that screen has a
        // current fragment again.
        Wd2WifiSendActivity turned = (Wd2WifiSendActivity) phone.turn(screen);
        phone.waitFor("the screen again", 5000, () -> turned.getCurrentAFragment() != null);
        // A one-byte file in external storage, so the explorer has something to select.
        File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
        Files.write(file.toPath(), "a".getBytes());
        Explorer explorer = new Explorer(phone, file.getParent());
        // Long press then tap leaves nothing selected, as the toast checked below shows, so Send
        // must refuse.
        explorer.longPress("a.txt");
        explorer.tap("a.txt");
        explorer.menu(R.id.menuSend);
        assertEquals("Select a file first.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Reads each started-activity intent Phone.nextActivity gives until null and checks that
        // none names the sharing screen, so a refused Send opens nothing.
        for (Intent next; (next = Phone.nextActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains(Wd2WifiSendActivity.class.getName()));
        }
        // This tap selects the file again, so Send now opens the screen in send mode.
        explorer.tap("a.txt");
        assertEquals("Sending files", help(openSharing(explorer, R.id.menuSend)));
    }

    @Test
    public void theWifiResetTurnsWifiOffAndOnAgain() throws Exception {
        Wd2WifiSendActivity screen = receiving();
        WifiManager wifi = Phone.app().getSystemService(WifiManager.class);
        Button reset = (Button) screen.findViewById(R.id.btnSafety);
        // Right after the click the button is disabled and relabelled, and Wi-Fi is off.
        reset.performClick();
        assertEquals("Resetting Wi-Fi", reset.getText().toString());
        assertFalse(reset.isEnabled());
        assertFalse(wifi.isWifiEnabled());
        // The test sends the state broadcast a device would send once Wi-Fi is off; the screen
        // answers a disabled state by turning Wi-Fi on again.
        Phone.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        phone.waitFor("Wi-Fi on again", 5000, wifi::isWifiEnabled);
        // The enabled state then gives back the button, enabled and with its usual label.
        Phone.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        phone.waitFor("the button back", 5000, reset::isEnabled);
        assertEquals("Reset Wi-Fi", reset.getText().toString());
    }

    @Test
    public void leavingAsksAndThenEndsTheSession() throws Exception {
        Wd2WifiSendActivity screen = receiving();
        // Back does not leave at once: it asks first, and only Confirm finishes the screen.
        screen.onBackPressed();
        phone.waitFor("the question", 3000, () -> Phone.dialog(screen, DialogAsk.class) != null);
        assertEquals("Stop receiving files?",
                ((TextView) Phone.dialog(screen, DialogAsk.class).findViewById(R.id.tvContent)).getText().toString());
        Phone.dialog(screen, DialogAsk.class).findViewById(R.id.btnConfirm).performClick();
        phone.waitFor("the end", 3000, screen::isFinishing);
        // The session counts as ended once CommunicationService.getInstance() is null.
        phone.waitFor("the end of the session", 3000, () -> CommunicationService.getInstance() == null);
    }

    @Test
    public void joinsWithATypedPassphraseAndWaitsForTheSender() throws Exception {
        // With the property cleared the QR scanner has no image to read and decodes nothing, so
        // the passphrase has to be typed in the dialog.
        System.clearProperty("ezfilemanager.camera.image");
        Wd2WifiSendActivity screen = receiving();
        WifiManager wifi = Phone.app().getSystemService(WifiManager.class);
        // One scan result named NETWORK is put on the shadow WifiManager, and the scan broadcast
        // makes the screen list it in lvDevice.
        android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
        network.SSID = NETWORK;
        org.robolectric.Shadows.shadowOf(wifi).setScanResults(java.util.Collections.singletonList(network));
        Phone.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        android.widget.ListView networks = (android.widget.ListView) screen.findViewById(R.id.lvDevice);
        phone.waitFor("the network list", 5000, () -> networks.getAdapter().getCount() == 1);
        // Clicking the only row opens the passphrase dialog.
        networks.performItemClick(null, 0, 0);
        Class<?> scan = com.synolio.ezFileManager.transmission.view.QRcodeScanDialog.class;
        phone.waitFor("the passphrase dialog", 3000, () -> Phone.dialog(screen, scan) != null);
        ((android.widget.EditText) Phone.dialog(screen, scan).findViewById(R.id.etWifiPass)).setText("typed-pass");
        Phone.dialog(screen, scan).findViewById(R.id.btnOk).performClick();
        phone.waitFor("the join", 5000, () -> !wifi.getConfiguredNetworks().isEmpty());
        // The joined network's key is the passphrase in double quotes, the form WifiConfiguration
        // takes for a text passphrase.
        assertEquals("\"typed-pass\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        // After joining, the screen waits for the sender in a ReqConnectionDialog.
        phone.waitFor("the waiting dialog", 3000, () -> Phone.dialog(screen, com.synolio.ezFileManager.transmission.view.ReqConnectionDialog.class) != null);
    }
}
