package com.synolio.ezFileManager.transmission;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.explorer.Explorer;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;

import org.junit.Rule;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * One phone of a transfer between two instances of the app, each in its own process and network
 * namespace (see ShareTransferTest). The work folder they share is the system property
 * "share.work"; the sender's address is the group-owner setting.
 */
public abstract class ShareSide {
    public static final String SENDER = "192.168.77.1";
    public static final String RECEIVER = "192.168.77.2";
    public static final String NETWORK = "DIRECT-ab-Sender";

    @Rule
    public final Phone phone = new Phone();
    protected final File work = new File(System.getProperty("share.work", "target/share"));

    /** This phone's Wi-Fi address and, when given, the gateway its DHCP gave. */
    protected void wifi(String address, String gateway) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = Phone.app().getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        if (gateway != null) {
            byte[] g = InetAddress.getByName(gateway).getAddress();
            dhcp.gateway = (g[0] & 0xff) | (g[1] & 0xff) << 8 | (g[2] & 0xff) << 16 | (g[3] & 0xff) << 24;
        }
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Opens the sharing screen from the explorer's menu, as the user does. */
    protected Wd2WifiSendActivity openSharing(Explorer explorer, int menu) throws Exception {
        explorer.menu(menu);
        Intent intent = Phone.nextActivity();
        while (!Wd2WifiSendActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Phone.nextActivity();
        }
        Wd2WifiSendActivity screen = phone.open(Wd2WifiSendActivity.class, intent);
        phone.waitFor("the sharing service", 10000, () -> CommunicationService.getInstance() != null
                && screen.getCurrentAFragment() != null);
        return screen;
    }

    /** A field of the app's own objects, for the radio events a phone's system would send. */
    protected static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static File download() {
        return new File(Environment.getExternalStorageDirectory(), "Download");
    }
}
