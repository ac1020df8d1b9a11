/*
 * Plays the sending phone. It selects files from the send folder in the shared work folder and
 * opens the sharing screen. It then stands in for the Wi-Fi Direct system by giving the app's own
 * channel a formed group and broadcasting the connection. It saves the QR code the screen shows as
 * qr.png, which the receiving process is polling for. One test watches the transfer through its
 * notifications and the screen's end button; the other waits for the receiver's cancel.
 */
package com.synolio.ezFileManager.transmission;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Button;
import android.widget.ImageView;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.Explorer;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sending phone: it selects a file and a folder in the explorer, sends them, makes the Wi-Fi
 * Direct group and shows its passphrase as a QR code, which it leaves in the work folder for the
 * receiving phone's camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = P2pRadio.class)
public class SenderSide extends ShareSide {

    /** Selects a file and a folder, sends them and shows the group's QR code; the screen to return to. */
    private Wd2WifiSendActivity startSending() throws Exception {
        // This phone takes the sender's address, which ShareTransferTest also passes to each
        // process as the group-owner setting.
        wifi(SENDER, null);
        phone.startServices();
        // Long-pressing a.jpg starts selection and tapping Docs adds the folder, so both are sent
        // together.
        Explorer explorer = new Explorer(phone, new File(work, "send").getPath());
        explorer.shows("Docs", "a.jpg");
        explorer.longPress("a.jpg");
        explorer.tap("Docs");
        Wd2WifiSendActivity screen = openSharing(explorer, R.id.menuSend);

        // The shadow keys group and connection info by channel, so both must be set on the same
        // channel the app's P2P interface holds, reached by reflection.
        Object p2p = field(field(CommunicationService.getInstance(), "comManager"), "p2pNetworkInterface");
        WifiP2pManager.Channel channel = (WifiP2pManager.Channel) field(p2p, "channel");
        WifiP2pManager manager = Phone.app().getSystemService(WifiP2pManager.class);
        // A formed group with this phone as owner at the sender's address, using the network name
        // and passphrase the receiver checks for.
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(NETWORK);
        group.setPassphrase("p2p-secret-7");
        group.setIsGroupOwner(true);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName(SENDER);
        shadowOf(manager).setGroupInfo(channel, group);
        shadowOf(manager).setConnectionInfo(channel, info);
        phone.idle(1000);
        // The broadcast the system sends on connection; after it, the screen must show its QR
        // bitmap within 10 s.
        Phone.app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));

        ImageView qr = (ImageView) screen.findViewById(R.id.ivQrCode);
        phone.waitFor("the QR code", 10000, () -> qr.getDrawable() instanceof BitmapDrawable);
        // Written under a temporary name and then renamed, so the receiver, which waits only for
        // qr.png to exist, never reads half a file. PNG is lossless, so the quality 100 has no
        // effect.
        File shown = new File(work, "qr.png.tmp");
        try (FileOutputStream out = new FileOutputStream(shown)) {
            ((BitmapDrawable) qr.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shown.renameTo(new File(work, "qr.png"));
        return screen;
    }

    /**
     * The content text of every shown notification, one per line, for substring checks; empty when
     * there are none.
     */
    private String notification() {
        java.util.List<android.app.Notification> shown = shadowOf(Phone.app().getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        StringBuilder texts = new StringBuilder();
        for (android.app.Notification notification : shown) {
            texts.append(shadowOf(notification).getContentText()).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void sendsInTheBackgroundAndCanBeReopened() throws Exception {
        Wd2WifiSendActivity screen = startSending();
        // The transfer keeps going with the screen in the background and reports progress in a
        // notification.
        phone.background(screen);
        phone.waitFor("the progress notification", 180000, () -> notification().contains("Sending files ("));

        // Launching the app as from the home screen: the launcher must finish, and the sharing
        // screen must be among the activities it starts, which the loop skips ahead to.
        com.synolio.ezFileManager.MainActivity launcher = phone.open(com.synolio.ezFileManager.MainActivity.class,
                Intent.makeMainActivity(new android.content.ComponentName(Phone.app(), com.synolio.ezFileManager.MainActivity.class)));
        phone.waitFor("the route", 5000, launcher::isFinishing);
        Intent route = Phone.nextActivity();
        while (!Wd2WifiSendActivity.class.getName().equals(route.getComponent().getClassName())) {
            route = Phone.nextActivity();
        }

        System.out.println("routed back; notifications: " + notification());
        // Waits for the notification that reports the files sent, then reopens the screen, whose
        // end button must read Completed.
        phone.waitFor("the end notification", 120000, () -> notification().contains(" files sent"));
        phone.foreground(screen);
        phone.waitFor("the end of the transfer", 5000, () -> {
            Button end = (Button) screen.findViewById(R.id.btnEnd);
            return end != null && "Completed".equals(end.getText().toString());
        });
    }

    @Test
    public void stopsWhenTheReceiverCancelsEverything() throws Exception {
        Wd2WifiSendActivity screen = startSending();
        // This side does nothing here: the receiver's cancel reaches it, and its screen must
        // finish and show this toast.
        phone.waitFor("the cancel", 120000, screen::isFinishing);
        org.junit.Assert.assertEquals("The other phone cancelled the transfer.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
