package com.synolio.ezFileManager.ftp;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAddDir;
import com.synolio.ezFileManager.ftp.view.FtpActivity;
import com.synolio.ftpserver.service.FsService;
import com.synolio.ftpserver.service.FsSettings;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FTP screen's jobs, and a PC's FTP client on 127.0.0.1 against the server it switches on.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpScreenTest {
    @Rule
    public final Phone phone = new Phone();
    private FtpActivity screen;
    private File root;

    /**
     * Sets the shadow ConnectivityManager's Wi-Fi NetworkInfo to connected or disconnected, then
     * sends CONNECTIVITY_ACTION so the app's receivers react to the change; without the broadcast,
     * only later queries would see the new state.
     */
    private void wifi(boolean connected) {
        shadowOf(Phone.app().getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        Phone.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Before
    public void open() throws Exception {
        // This folder becomes the FTP root, and docs/a.txt gives the client a known file to
        // download and a known first name to list.
        root = new File(Environment.getExternalStorageDirectory(), "Shared");
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "docs/a.txt").toPath(), "from the phone".getBytes());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(Phone.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        wifi(true);
        phone.startServices();
        screen = phone.open(FtpActivity.class, new Intent(Phone.app(), FtpActivity.class));
    }

    /**
     * Taps a settings row, waits up to 3 s for its DialogAddDir, types the value into etDir and
     * confirms; the 300 ms idle lets the screen store the value or reject it with a toast before
     * the caller asserts.
     */
    private void edit(int row, String value) throws Exception {
        screen.findViewById(row).performClick();
        phone.waitFor("the edit dialog", 3000, () -> Phone.dialog(screen, DialogAddDir.class) != null);
        ((EditText) Phone.dialog(screen, DialogAddDir.class).findViewById(R.id.etDir)).setText(value);
        Phone.dialog(screen, DialogAddDir.class).findViewById(R.id.btnConfirm).performClick();
        phone.idle(300);
    }

    private Switch onOff() {
        // The on/off switch is looked up in the action bar's custom view.
        return (Switch) screen.getSupportActionBar().getCustomView().findViewById(R.id.swOnOff);
    }

    @Test
    public void servesTheRootFolderToAnFtpClientWithTheSetAccount() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and closing the socket right away frees it
        // for the FTP server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        edit(R.id.lyUsername, "pc");
        edit(R.id.lyPassword, "secret");
        edit(R.id.lyPort, String.valueOf(port));
        // 80 is below 1025 and "port" is not a number, so both are refused with the same range
        // toast, and the free port set just before stays stored.
        edit(R.id.lyPort, "80");
        assertEquals("The port is out of range (1025~65534)", ShadowToast.getTextOfLatestToast());
        // Clearing the toast keeps the next assertion from passing on the toast left by the
        // previous edit.
        ShadowToast.reset();
        edit(R.id.lyPort, "port");
        assertEquals("The port is out of range (1025~65534)", ShadowToast.getTextOfLatestToast());
        assertEquals(port, FsSettings.getPortNumber(screen));
        // The folder button may start other activities first, so intents are skipped until one
        // carries the key_select_path action.
        screen.findViewById(R.id.btnDir).performClick();
        Intent picker = Phone.nextActivity();
        while (!"key_select_path".equals(picker.getStringExtra("FileSelectActivity_action"))) {
            picker = Phone.nextActivity();
        }
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("select_path", root.getPath()));
        assertEquals(root.getPath(), ((TextView) screen.findViewById(R.id.tvDir)).getText().toString());

        // While the server runs, the port row is disabled and exactly one notification is posted.
        onOff().setChecked(true);
        phone.waitFor("the server", 5000, FsService::isRunning);
        assertEquals("ftp://127.0.0.1:" + port, ((TextView) screen.findViewById(R.id.tvIp)).getText().toString());
        assertFalse(screen.findViewById(R.id.lyPort).isEnabled());
        assertEquals(1, shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().size());
        // A newly opened screen reads the address of the server that is already running.
        FtpActivity reopened = phone.open(FtpActivity.class, new Intent(Phone.app(), FtpActivity.class));
        assertEquals("ftp://127.0.0.1:" + port, ((TextView) reopened.findViewById(R.id.tvIp)).getText().toString());

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        // A wrong password is refused before the right one is accepted on the same connection.
        assertFalse(client.login("pc", "wrong"));
        assertTrue(client.login("pc", "secret"));
        // Passive mode makes the client open its data connections to the server, which suits a
        // loopback test.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // The first name listed at "/" is docs, which shows that the FTP root is the chosen Shared
        // folder.
        assertEquals("docs", client.listNames()[0]);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("/docs/a.txt", got));
        assertEquals("from the phone", got.toString());
        assertTrue(client.storeFile("/docs/b.txt", new ByteArrayInputStream("from the pc".getBytes())));
        assertArrayEquals("from the pc".getBytes(), Files.readAllBytes(new File(root, "docs/b.txt").toPath()));
        // "/../.." is held at "/", and a path climbing to the folder above the root cannot be
        // retrieved, so the client stays inside the chosen root.
        client.changeWorkingDirectory("/../..");
        assertEquals("/", client.printWorkingDirectory());
        assertFalse(client.retrieveFile("../../" + root.getParentFile().getName(), new ByteArrayOutputStream()));
        client.disconnect();

        // Switching off stops the server, enables the port row again and removes the notification.
        onOff().setChecked(false);
        phone.waitFor("the stop", 5000, () -> !FsService.isRunning());
        assertTrue(screen.findViewById(R.id.lyPort).isEnabled());
        assertEquals(0, shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void switchesOnOnlyOnWifiAndOffWhenWifiIsLost() throws Exception {
        // Without Wi-Fi, turning the switch on is undone and a toast asks for Wi-Fi.
        wifi(false);
        onOff().setChecked(true);
        phone.idle(300);
        assertFalse(onOff().isChecked());
        assertEquals("Turn Wi-Fi on first.", ShadowToast.getTextOfLatestToast());

        // Switched off again before the server has come up: it stays off.
        wifi(true);
        onOff().setChecked(true);
        onOff().setChecked(false);
        phone.idle(500);
        assertFalse(FsService.isRunning());
        assertFalse(onOff().isChecked());

        onOff().setChecked(true);
        phone.waitFor("the server", 5000, FsService::isRunning);
        // Tapping the running notification opens the app with main_action ftp_select.
        android.app.Notification running = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent tap = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals("ftp_select", tap.getStringExtra("main_action"));
        // Losing Wi-Fi stops the running server and unchecks the switch without any user action.
        wifi(false);
        phone.waitFor("the stop", 5000, () -> !FsService.isRunning());
        assertFalse(onOff().isChecked());

        // The help button opens the DialogAdvice dialog.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.ibtnHelp).performClick();
        phone.waitFor("the help", 3000, () -> Phone.dialog(screen, com.synolio.ezFileManager.DialogAdvice.class) != null);

        // The screen closed, the server still stops with Wi-Fi and its notification goes.
        wifi(true);
        onOff().setChecked(true);
        phone.waitFor("the server", 5000, FsService::isRunning);
        screen.finish();
        phone.runServices();
        wifi(false);
        phone.waitFor("the stop", 5000, () -> !FsService.isRunning());
        assertEquals(0, shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
