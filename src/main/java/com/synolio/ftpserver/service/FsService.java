/*
 * Runs one Apache FtpServer. The server is kept in a static field, so isRunning and the static
 * listener list can be used without binding, and onBind returns null. onStartCommand builds the
 * server from FsSettings and starts it only when none is running, and onDestroy stops it. A
 * NetworkMonitor registered in onCreate reports connectivity and Wi-Fi changes to OnChanged.
 * OnChanged sends the stop broadcast when Wi-Fi drops and forwards each change to the listeners.
 */
package com.synolio.ftpserver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The FTP server: one account from FsSettings, each session kept inside the root folder. The
 * protocol work is done by Apache FtpServer. Network changes are handed to the listeners; when
 * Wi-Fi is lost the server is stopped, with or without the FTP screen.
 */
public class FsService extends Service implements NetworkMonitor.OnChangeNetworkStatusListener {
    private static final String TAG = "FsService";
    /**
     * Null while no server is running, after a failed start and after onDestroy.
     */
    private static FtpServer server;
    /**
     * Each listener is held once; addOnFsServiceListener ignores one that is already in the list.
     */
    private static ArrayList<OnFsServiceListener> listenerList = new ArrayList<OnFsServiceListener>();
    private NetworkMonitor monitor;

    public interface OnFsServiceListener {
        void onNetworkChange(NetworkMonitor.NET_STATE state, boolean isWiFi);
    }

    public static void addOnFsServiceListener(OnFsServiceListener listener) {
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    public static void removeOnFsServiceListener(OnFsServiceListener listener) {
        listenerList.remove(listener);
    }

    public static boolean isRunning() {
        return server != null && !server.isStopped();
    }

    /**
     * The Wi-Fi address of this phone, null without Wi-Fi.
     */
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress gives 0 when there is no Wi-Fi address, and that case is reported as null.
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        try {
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        monitor = new NetworkMonitor(this);
        monitor.setOnChangeNetworkStatusListener(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver is registered for the whole life of the service and is unregistered in
        // onDestroy.
        registerReceiver(monitor, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A running server is left alone, so a repeated start command does not open the port a
        // second time.
        if (!isRunning()) {
            try {
                server = createServer();
                server.start();
            } catch (Exception e) {
                Log.e(TAG, "FTP server could not start", e);
                // After a failed start the field is cleared, receivers of the stop action are told
                // and the service stops itself.
                server = null;
                sendBroadcast(new Intent("com.synolio.ftpserver.ACTION_STOP_FTPSERVER"));
                stopSelf();
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private FtpServer createServer() throws Exception {
        BaseUser user = new BaseUser();
        user.setName(FsSettings.getUserName(this));
        user.setPassword(FsSettings.getPassWord(this));
        user.setHomeDirectory(FsSettings.getChrootDir(this).getAbsolutePath());
        // WritePermission is the only authority given; the home folder set above is the root the
        // session sees.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        // The account is saved in the user manager before the factory gets it, so logins can find
        // it.
        users.save(user);

        ListenerFactory listener = new ListenerFactory();
        listener.setPort(FsSettings.getPortNumber(this));
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        factory.setFileSystem(new NativeFileSystemFactory());
        return factory.createServer();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(monitor);
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public void OnChanged(NetworkMonitor.NET_STATE state, boolean isWiFi) {
        // Only a Wi-Fi disconnect asks for a stop; other changes are only forwarded.
        if (isWiFi && state == NetworkMonitor.NET_STATE.NETWORK_STATE_DISCONNECTED) {
            sendBroadcast(new Intent("com.synolio.ftpserver.ACTION_STOP_FTPSERVER"));
        }
        // The loop runs over a copy, so a listener may add or remove listeners from its callback
        // without a ConcurrentModificationException.
        for (OnFsServiceListener listener : new ArrayList<OnFsServiceListener>(listenerList)) {
            listener.onNetworkChange(state, isWiFi);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
