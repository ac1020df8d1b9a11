package com.synolio.comm.ServiceManager;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.synolio.comm.Async.AsyncCallback;
import com.synolio.comm.Async.AsyncExecutor;
import com.synolio.comm.CommManager.ComManager;
import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.DataManager.FileInformation;
import com.synolio.comm.ServiceManager.listeners.ClientFileShareListener;
import com.synolio.comm.ServiceManager.listeners.ComListener;
import com.synolio.comm.ServiceManager.listeners.DeviceUpdateListener;
import com.synolio.comm.ServiceManager.listeners.FileStateHistoryListener;
import com.synolio.comm.ServiceManager.listeners.NetworkConnectionListener;
import com.synolio.comm.ServiceManager.listeners.RequestListener;
import com.synolio.comm.ServiceManager.listeners.VersionUpdateListener;
import com.synolio.comm.ServiceManager.listeners.WifiConnectionListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectConnectionListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectToWifiConnectionListener;
import com.synolio.libComm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service keeps no binder; callers reach it only through getInstance, which is non-null from
 * the end of onCreate until onDestroy.
 */
public class CommunicationService extends Service {

    /**
     * Action of the broadcast sent on every onStartCommand, so receivers can tell the service has
     * started.
     */
    public final static String BR_SERVICE_MANAGER = "BroadcastServiceManager";

    /**
     * Gates the extra cancel log in the receiver's onCancel.
     */
    public final static boolean DEBUG = true;

    public final int FILE_SHARE_MODE_TRANSFER = 1;
    public final int FILE_SHARE_MODE_RECEIVE = 2;

    /**
     * Public limit constant exposed to callers of the service.
     */
    public final static int MAX_COUNT = 200;

    private static final String TAG = CommunicationService.class.getSimpleName();

    /**
     * Event kinds passed to OnCommunicationServiceListener; START_SERVICE is sent from
     * onStartCommand.
     */
    public enum EVENT_TYPE {
        START_SERVICE
    }

    /**
     * Published at the end of onCreate and cleared in onDestroy; guarded methods use it to skip
     * ComManager calls once the service is gone.
     */
    private static CommunicationService newInstance = null;

    public static CommunicationService getInstance() {
        // Yields null before onCreate has run and after onDestroy, so callers must check the
        // result.
        return newInstance == null ? null : newInstance;
    }

    public static Context getContext() {
        // Hands out the service itself as a Context, or null when no instance is live.
        return newInstance == null ? null : newInstance.mContext;
    }

    private Context mContext = null;

    /**
     * Created in createComManager, set to null by destroyService and onDestroy, and rebuilt on
     * demand by getComManager.
     */
    private ComManager comManager = null;

    /**
     * UI listeners set by callers; each may be null, and every forward checks for that.
     */
    private WifiDirectToWifiConnectionListener wifiDirectToWifiConnectionListener = null;
    private WifiDirectConnectionListener wifiDirectConnectionListener = null;
    private WifiConnectionListener wifiConnectionListener = null;
    private ClientFileShareListener clientFileShareListener = null;
    private RequestListener requestListener = null;

    private String localVer;
    private String serverVer;
    private String deviceName = null;
    /**
     * Rebuilt together with comManager, so a lazily recreated ComManager also gets a fresh
     * notification manager.
     */
    private FileNotificationManager notificationManager = null;

    /**
     * Maps a file's index within the current transfer to "progress", "complete" or "cancel";
     * cleared on each new connection and exposed through getHistoryState.
     */
    private Map<Integer, String> historyList = new HashMap<Integer, String>();

    private boolean isWifiOn = false;
    private boolean isWifiP2pOn = false;

    /**
     * Stores the cancel mode last passed to cancelFile; onCancel reads it to pick the notification
     * text and resets it to 0.
     */
    private int cancelMode = 0;
    /**
     * Total file count of the current transfer, taken from onStart; used in the completion
     * notification text.
     */
    private int fileCnt = 0;
    /**
     * Selects which UI connection listener gets events: 1 Wi-Fi Direct, 2 Wi-Fi, 3 and 4 the
     * Direct-to-Wi-Fi listener; other values deliver nothing.
     */
    private int commMode = 0;

    private boolean isSender = false;

    /**
     * Index of the file currently in transfer, as last reported by onHistory; reset to 0 when a
     * transfer starts.
     */
    private int curCount = 0;
    /**
     * Set by setAppState; while true, progress, completion and cancels go to the notification, and
     * errors or whole-transfer cancels disconnect and destroy the ComManager instead of reaching
     * the UI listener.
     */
    private boolean isStop = false;
    /**
     * Becomes true at onEnd and false at onStart; it lets a late whole-transfer cancel be ignored
     * and switches the notification from percentage to completion text.
     */
    private boolean isEnd = false;

    /**
     * Last progress percentage from onHistory; a per-file cancel arriving at 100 is recorded as
     * complete, not cancelled.
     */
    private int curProgress = 0;

    /**
     * Receives ComManager's connection events, stores the Wi-Fi and Wi-Fi Direct on/off flags, and
     * relays the rest to the listener matching commMode.
     */
    private NetworkConnectionListener mNetworkConnectionListener = new NetworkConnectionListener() {

        @Override
        public void onIsWifiP2pEnabled(boolean isEnable) {
            isWifiP2pOn = isEnable;
        }

        @Override
        public void onIsWifiEnabled(boolean isEnable) {
            isWifiOn = isEnable;
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnected(final boolean isClient, final String clientName) {
            // A new connection starts a new transfer, so indexes left from the previous one must
            // not leak into getHistoryState.
            historyList.clear();
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    // Mode 1 goes to the Wi-Fi Direct listener, 2 to the Wi-Fi listener, 3 and 4
                    // to the Direct-to-Wi-Fi listener; for example, with commMode 3 only
                    // wifiDirectToWifiConnectionListener hears the connection.
                    switch (commMode) {
                        case 1:
                            if (wifiDirectConnectionListener != null) {
                                wifiDirectConnectionListener.onConnected(isClient, clientName);
                            }
                            break;
                        case 2:
                            if (wifiConnectionListener != null) {
                                wifiConnectionListener.onConnected(isClient, clientName);
                            }
                            break;
                        case 3:
                        case 4:
                            if (wifiDirectToWifiConnectionListener != null) {
                                wifiDirectToWifiConnectionListener.onConnected(isClient, clientName);
                            }
                            break;
                    }
                }

            }).send();
        }

        @Override
        public void onDeviceInfo(final String myDeviceName) {
            // Stored so getDeviceName can return it in modes where the local name comes from the
            // Wi-Fi Direct side.
            deviceName = myDeviceName;
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    // Only modes 1, 3 and 4 forward the name; in mode 2 it is stored but no
                    // listener hears it.
                    switch (commMode) {
                        case 1:
                            if (wifiDirectConnectionListener != null) {
                                wifiDirectConnectionListener.onDeviceInfo(myDeviceName);
                            }
                            break;
                        case 3:
                        case 4:
                            if (wifiDirectToWifiConnectionListener != null) {
                                wifiDirectToWifiConnectionListener.onDeviceInfo(myDeviceName);
                            }
                            break;
                    }
                }

            }).send();
        }

        @Override
        public void onWifiP2pState(final String state) {
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    // Always sent to the Wi-Fi Direct listener, whatever commMode is.
                    if (wifiDirectConnectionListener != null) {
                        wifiDirectConnectionListener.onWifiP2pState(state);
                    }
                }

            }).send();
        }

        @Override
        public void onWifiPassword(final String password, final String netName) {
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    // Network name and password are handed to the Direct-to-Wi-Fi listener, whose
                    // flow joins that network.
                    if (wifiDirectToWifiConnectionListener != null) {
                        wifiDirectToWifiConnectionListener.onWifiPassword(password, netName);
                    }
                }

            }).send();
        }

        @Override
        public void onWifiAuthenticationError() {
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (wifiDirectToWifiConnectionListener != null) {
                        wifiDirectToWifiConnectionListener.onWifiAuthenticationError();
                    }
                }

            }).send();
        }
    };

    /**
     * Sender-side listener, installed by setShareMode(true); it tracks the transfer's state and
     * relays each event to requestListener.
     */
    private RequestListener mRequestListener = new RequestListener() {


        @Override
        public void onStart(final int totalCount, final long size) {
            // Resets the per-transfer state before anything is relayed, so later progress and
            // cancel events see the new total and a cleared end flag.
            isEnd = false;
            fileCnt = totalCount;
            curCount = 0;
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (requestListener != null) {
                        requestListener.onStart(totalCount, size);
                    }
                }

            }).send();
        }

        @Override
        public void onProgress(int count, int totalProgress, String fileName,
                               int fileProgress, float speed, int progressTime,
                               int remainTime, long totalSize, long sendSize) {


            // Progress is forwarded on the reporting thread, not deferred like the other events.
            if (requestListener != null) {
                requestListener.onProgress(count, totalProgress, fileName,
                        fileProgress, speed, progressTime, remainTime, totalSize,
                        sendSize);
            }

            // While isStop is set the notification mirrors progress; for example, with fileCnt 3
            // after onEnd it shows "3" followed by the host_complete text, otherwise the
            // file_host_progress text with " (40%)" and a 40 progress bar.
            if (isStop) {
                if (isEnd) {
                    notificationManager.setContents(R.drawable.ic_notify)
                            .setText(fileCnt + mContext.getString(R.string.host_complete))
                            .setNotify();
                } else {
                    notificationManager.setContents(R.drawable.ic_notify)
                            .setText(mContext.getString(R.string.file_host_progress) + " (" + totalProgress + "%)")
                            .setProgress(totalProgress)
                            .setNotify();

                }
            }
        }

        @Override
        public void onResponseInfo(final String info) {

            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (requestListener != null) {
                        requestListener.onResponseInfo(info);
                    }
                }

            }).send();


        }

        @Override
        public void onEnd(final boolean isCancel) {
            // Set before the deferred relay so a whole-transfer cancel that follows is ignored by
            // onCancel.
            isEnd = true;
            if (isCancel) {
                // Records the outcome under the index of the file that was current when the
                // transfer ended.
                historyList.put(curCount, "cancel");
            } else {
                historyList.put(curCount, "complete");
            }
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (requestListener != null) {
                        requestListener.onEnd(isCancel);
                    }

                    if (isStop) {
                        notificationManager.setContents(R.drawable.ic_notify)
                                .setText(fileCnt + mContext.getString(R.string.host_complete))
                                .setNotify();
                    }
                }

            }).send();

        }

        @Override
        public void onError() {
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (requestListener != null) {
                        // With isStop set, an error tears down the connection instead of reaching
                        // requestListener; with no requestListener registered, nothing happens at
                        // all.
                        if (isStop) {
                            getComManager().disconnect(null);
                            getComManager().destroyService();
                        } else {
                            requestListener.onError();
                        }
                    }
                }

            }).send();

        }

        @Override
        public void onCancel(final boolean isEntire) {
            // A whole-transfer cancel after onEnd is ignored, so a finished transfer keeps its
            // completion state and notification.
            if (isEntire && isEnd) {
                return;
            }
            if (!isEntire) {
                Log.d(TAG, "onCancel Count = " + curCount + " curProgress = " + curProgress);
                // A per-file cancel that arrives after the file reached 100% is recorded as
                // complete; otherwise that index is marked cancel.
                if (curProgress == 100) {
                    historyList.put(curCount, "complete");
                } else {
                    historyList.put(curCount, "cancel");
                }
            }
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (requestListener != null) {
                        // With isStop set, a whole-transfer cancel replaces the UI callback:
                        // cancelMode 1 shows the host-cancel text, any other mode the
                        // client-cancel text, then the connection is torn down and cancelMode is
                        // reset.
                        if (isStop && isEntire) {
                            if (cancelMode == 1) {
                                notificationManager.setContents(R.drawable.ic_notify)
                                        .setText(mContext.getString(R.string.file_host_cancel))
                                        .setNotify();
                            } else {
                                notificationManager.setContents(R.drawable.ic_notify)
                                        .setText(mContext.getString(R.string.file_client_cancel))
                                        .setNotify();
                            }

                            getComManager().disconnect(null);
                            getComManager().destroyService();
                            cancelMode = 0;

                        } else {
                            requestListener.onCancel(isEntire);
                        }

                    }
                }

            }).send();

        }
    };

    /**
     * Receiver-side listener, installed by setShareMode(false); mirrors the sender listener but
     * reads the file total from the start info and tracks whether files were handed over.
     */
    private ClientFileShareListener mClientFileShareListener = new ClientFileShareListener() {

        // Set once onReceiveFile has delivered files; a whole-transfer cancel after that is
        // ignored.
        private boolean isReceiveFile = false;

        @Override
        public void onReceiveFile(final ArrayList<File> files) {
            isReceiveFile = true;
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (clientFileShareListener != null) {
                        clientFileShareListener.onReceiveFile(files);
                    }
                }

            }).send();

        }

        // Unlike the other events, the start info is forwarded on the calling thread.
        @Override
        public void onStart(String info) {
            isEnd = false;
            isReceiveFile = false;
            curCount = 0;
            try {
                // The start info must be JSON with an integer "totalCnt"; malformed info or a
                // missing key leaves fileCnt at 0, so a later completion notification reads "0"
                // plus the text.
                JSONObject obj = new JSONObject(info);
                fileCnt = obj.getInt("totalCnt");
            } catch (JSONException e) {
                fileCnt = 0;
                e.printStackTrace();
            }

            if (clientFileShareListener != null) {
                clientFileShareListener.onStart(info);
            }
        }

        @Override
        public void onError() {
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (clientFileShareListener != null) {
                        // As on the sender side, isStop makes an error disconnect and destroy the
                        // ComManager instead of notifying clientFileShareListener.
                        if (isStop) {
                            getComManager().disconnect(null);
                            getComManager().destroyService();
                        } else {
                            clientFileShareListener.onError();
                        }
                    }
                }

            }).send();

        }

        @Override
        public void onProgress(int count, int totalProgress, String fileName,
                               int fileProgress, float speed, int progressTime,
                               int remainTime, long totalSize, long receiveSize) {


            if (clientFileShareListener != null) {
                clientFileShareListener.onProgress(count, totalProgress, fileName,
                        fileProgress, speed, progressTime, remainTime, totalSize,
                        receiveSize);
            }
            // Same notification mirroring as the sender, using the client progress and completion
            // strings.
            if (isStop) {
                if (isEnd) {
                    notificationManager.setContents(R.drawable.ic_notify)
                            .setText(fileCnt + mContext.getString(R.string.client_complete))
                            .setNotify();
                } else {
                    notificationManager.setContents(R.drawable.ic_notify)
                            .setText(mContext.getString(R.string.file_client_progress) + " (" + totalProgress + "%)")
                            .setProgress(totalProgress)
                            .setNotify();
                }
            }

        }

        @Override
        public void onEnd(final boolean isCancel) {
            isEnd = true;
            if (isCancel) {
                historyList.put(curCount, "cancel");
            } else {
                historyList.put(curCount, "complete");
            }

            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (clientFileShareListener != null) {
                        clientFileShareListener.onEnd(isCancel);
                    }
                    if (isStop) {
                        notificationManager.setContents(R.drawable.ic_notify)
                                .setText(fileCnt + mContext.getString(R.string.client_complete))
                                .setNotify();
                    }
                }

            }).send();

        }

        @Override
        public void onCancel(final boolean isEntire) {
            // A whole-transfer cancel is dropped once the transfer ended or the files were already
            // received.
            if (isEntire && ((isEnd == true) || isReceiveFile == true)) {
                return;
            }
            if (DEBUG)
                Log.d(TAG, "onCancel curProgress = " + curProgress + " curCount = " + curCount);
            if (!isEntire) {
                if (curProgress == 100) {
                    historyList.put(curCount, "complete");
                } else {
                    historyList.put(curCount, "cancel");
                }
            }
            new AsyncObjectCallback(new AsyncCallback.Base<Object>() {
                @Override
                public void onResult(Object result) {
                    if (clientFileShareListener != null) {
                        if (isStop && isEntire) {
                            // The mode test is reversed from the sender side: here cancelMode 2
                            // shows the host-cancel text and any other value the client-cancel
                            // text.
                            if (cancelMode == 2) {
                                notificationManager.setContents(R.drawable.ic_notify)
                                        .setText(mContext.getString(R.string.file_host_cancel))
                                        .setNotify();
                            } else {
                                notificationManager.setContents(R.drawable.ic_notify)
                                        .setText(mContext.getString(R.string.file_client_cancel))
                                        .setNotify();
                            }

                            getComManager().disconnect(null);
                            getComManager().destroyService();
                            cancelMode = 0;

                        } else {
                            clientFileShareListener.onCancel(isEntire);
                        }
                    }
                }

            }).send();

        }
    };

    /**
     * Installed for both sender and receiver; each report moves the current file index and
     * progress and updates that index's history entry.
     */
    private FileStateHistoryListener mFileStateHistoryListener = new FileStateHistoryListener() {

        @Override
        public void onHistory(int cnt, int progress) {
            Log.d(TAG, "onHistory Count = " + curCount + " progress = " + progress);
            curProgress = progress;
            curCount = cnt;
            // For example, onHistory(2, 40) sets curCount 2 and stores 2 → "progress";
            // onHistory(2, 100) then turns it into 2 → "complete".
            if (progress < 100) {
                historyList.put(cnt, "progress");
            } else {
                historyList.put(cnt, "complete");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, ">>> onCreate()");
        // mContext must be set before createComManager, which builds ComManager and the
        // notification manager from it.
        mContext = this;
        createComManager();
        // Published last, so getInstance does not return the service until its ComManager exists.
        newInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, ">>> onStartCommand");

        // Sent on every start command, not only the first, since onStartCommand runs for each
        // startService call.
        Intent sendIntent = new Intent(BR_SERVICE_MANAGER);
        sendBroadcast(sendIntent);

        // Notifies the statically registered OnCommunicationServiceListeners after the broadcast.
        onEvent(EVENT_TYPE.START_SERVICE);

        super.onStartCommand(intent, flags, startId);


        //START_STICKY : 시스템은 서비스가 중지되면 서비스를 재시작합니다.
        //START_NOT_STICKY :  이후 들어오는 Intent를 전달할 보류 중인 시작 명령이 없는 한, 시스템은 서비스를 다시 작성하지 않습니다
        //START_REDELIVER_INTENT : 시스템은 서비스를 다시 작성하고 onStartCommand()를 호출합니다. 마지막 인텐트를 다시 전달합니다.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases ComManager's resources when the system destroys the service; after this,
        // guarded calls see a null instance and do nothing.
        if (comManager != null) {
            comManager.destroyService();
            comManager = null;
        }
        Log.i(TAG, ">>> onDestory");
        newInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory " + level);

    }


    /**
     * Full shutdown: clears the notification, stops discovery, clears all of ComManager's
     * services, then asks the system to stop the service, which leads to onDestroy.
     */
    public void destroyService() { // 전부 멈출때
        Log.i(TAG, "destroyService");

        if (notificationManager != null) {
            notificationManager.cancelNotify();
            notificationManager = null;
        }

        if (comManager != null) {
            comManager.stopDiscovery();
            comManager.allClearService();
            comManager = null;
        }

        stopSelf();
    }

    public void clearWifiService() {
        // Destroys only ComManager's current service; the comManager reference is kept for later
        // calls.
        getComManager().destroyService();
    }

    /**
     * Each call creates a new ComManager with the connection listener attached, plus a new
     * notification manager; transfer listeners are attached later by setShareMode.
     */
    private void createComManager() {
        comManager = new ComManager(mContext);
        comManager.setWifiP2pConnectionListener(mNetworkConnectionListener);
        notificationManager = new FileNotificationManager(mContext);
    }

    public FileNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Returns the live map, not a copy, so callers see later updates and any changes they make
     * affect the service.
     */
    public Map<Integer, String> getHistoryState() {
        return historyList;
    }

    /**
     * Recreates ComManager when destroyService has cleared it, so forwarding methods keep working
     * after a shutdown as long as the service object is still used.
     */
    private ComManager getComManager() {
        if (comManager == null) {
            createComManager();
        }

        return comManager;
    }

    /**
     * Only one of the two transfer listeners is attached per call, depending on the role; the
     * history listener is attached in both roles.
     */
    public void setShareMode(boolean isSender) {
        this.isSender = isSender;
        if (isSender) {
            getComManager().setRequestListener(mRequestListener);
        } else {
            getComManager().setClientFileShareListener(mClientFileShareListener);
        }

        getComManager().setFileStateHistoryListener(mFileStateHistoryListener);
        getComManager().setShareMode(isSender);
    }

    public void setCommMode(int mode) {
        // Stored so connection events and getDeviceName follow the same mode that ComManager is
        // switched to.
        commMode = mode;
        getComManager().setFileTransferMode(mode);
    }

    public boolean getWifiConectionState() {

        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi_service = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifi_service.getConnectionInfo();

        boolean ret;

        // Counts as connected when the Wi-Fi network reports connected or WifiManager has an
        // associated network id; WifiManager uses -1 when no network is associated.
        if ((networkInfo != null && networkInfo.isConnected()) || (info != null && info.getNetworkId() != -1)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public void setDirectConnectionListener
            (WifiDirectConnectionListener wifiDirectConnectionListener) {
        this.wifiDirectConnectionListener = wifiDirectConnectionListener;
    }

    public void setWifiConnectionListener
            (WifiConnectionListener wifiConnectionListener) {
        this.wifiConnectionListener = wifiConnectionListener;
    }

    public void setDirectToWifiConnectionListener(
            WifiDirectToWifiConnectionListener wifiDirectToWifiConnectionListener) {
        this.wifiDirectToWifiConnectionListener = wifiDirectToWifiConnectionListener;
    }

    public void setClientFileShareListener
            (ClientFileShareListener clientFileShareListener) {
        this.clientFileShareListener = clientFileShareListener;
        // The listener is stored first, so it still takes effect if the service is gone; only the
        // ComManager update is skipped.
        if (newInstance == null) {
            return;
        }
        // Progress reporting in ComManager is switched on only while a UI listener exists to
        // receive it.
        if (clientFileShareListener != null) {
            getComManager().setViewProgress(true);
        } else {
            getComManager().setViewProgress(false);
        }

    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
        if (newInstance == null) {
            return;
        }
        // Same rule as for the client listener: a non-null listener turns progress reporting on
        // and null turns it off.
        if (requestListener != null) {
            getComManager().setViewProgress(true);
        } else {
            getComManager().setViewProgress(false);
        }
    }

    public void discovery
            (DeviceUpdateListener deviceUpdateListener) {
        getComManager().discoveryService(deviceUpdateListener);
    }

    public void stableDirectDiscovery() {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Discovery is stabilized only while Wi-Fi is enabled; otherwise the call does nothing.
        if (wfm.isWifiEnabled()) {
            getComManager().stabilizeDiscovery();
        }
    }

    public void connect
            (DeviceInformation device, ComListener comListener) {
        getComManager().connect(device, comListener);
    }

    public void cancelConnect(ComListener mConnectListener) {
        // Unlike connect and discovery, these calls do nothing once the service is gone rather
        // than going through getComManager.
        if (newInstance == null)
            return;
        getComManager().cancelConnection(mConnectListener);
    }

    public void disconnect(ComListener comListener) {
        if (newInstance == null)
            return;
        getComManager().disconnect(comListener);
    }

    public void stopDiscovery() {
        if (newInstance == null)
            return;
        getComManager().stopDiscovery();
    }

    public void sendFile(ArrayList<FileInformation> files) {
        getComManager().sendFile(files);
    }

    public void sendFileInfo(String info) {
        getComManager().sendFileInfo(info);
    }

    public void sendResponseInfo(String response, int category, long size) {
        getComManager().responseFileInfo(response, category, size);
    }

    /**
     * Records the current file as cancelled right away and keeps cancelMode for the notification
     * text chosen when the cancel is reported back; a later onCancel or onEnd may overwrite the
     * entry.
     */
    public void cancelFile(int cancelMode, boolean isEntire) {
        this.cancelMode = cancelMode;
        getComManager().cancelFile(cancelMode, isEntire);
        historyList.put(curCount, "cancel");
    }

    public String getDeviceName() {
        // Mode 2, mode 3 as receiver and mode 4 as sender report the hardware model; for example,
        // commMode 3 with isSender false gives Build.MODEL even if onDeviceInfo supplied a name.
        if (commMode == 2
                || (commMode == 3 && isSender == false)
                || commMode == 4 && isSender == true) {
            return Build.MODEL;
        }


        // Other modes use the name from onDeviceInfo, falling back to the model until one has
        // arrived.
        if (deviceName == null) {
            return Build.MODEL;
        }

        return deviceName;
    }

    public boolean getWifiState() {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wfm.isWifiEnabled();
    }

    public void enableWifi() {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Leaves Wi-Fi alone while it is already enabling or enabled and only asks for it to be
        // turned on otherwise.
        if (wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLING
                || (wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
            Log.d(TAG, "enableWifi ENABLING....");
        } else {
            wfm.setWifiEnabled(true);
        }

    }

    public boolean isFileBeamInstalled() {
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is the
            // only path that returns false.
            PackageInfo info = mContext.getPackageManager().getPackageInfo("com.synolio.be2share.fileshare.app", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "FileBeam Installed");
        return app_installed;
    }


    public boolean getWfiP2pState() {
        return isWifiP2pOn;
    }

    public void setAppState(boolean isStartApp) {
        // Stores the caller's flag into isStop, which switches the listeners into notification and
        // self-teardown behaviour.
        isStop = isStartApp;
    }

    public String getWifiNetworkName() { // in Wi-Fi Client
        String SSID = null;
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wfm.getConnectionInfo();
        // A network id of -1 means no network is associated, and the method then returns null.
        if (wifiInfo != null && (wifiInfo.getNetworkId() != -1)) {
            Log.d(TAG, " Network Name = " + wifiInfo.getSSID());
            // Android reports a UTF-8 SSID wrapped in double quotes; the quotes are removed so
            // callers get the bare name.
            SSID = wifiInfo.getSSID().replace("\"", "");
        }

        return SSID;
    }

    public void checkVersionUpdated(final VersionUpdateListener versionListener) {
        boolean isData = false;
        boolean isWifi = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            isData = mobile.isConnected();
        }

        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            isWifi = wifi.isConnected();
        }

        // Without a mobile or Wi-Fi connection, the listener is told there is no update and no
        // request is made.
        if (isData || isWifi) {
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                localVer = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionListener.onUpdate(false);
                return;
            }

            // The server reply is compared with the local versionName; every outcome, including
            // errors and cancellation, ends in exactly one onUpdate call.
            requestServerVersion(new AsyncCallback<String>() {
                @Override
                public void onResult(final String response) {
                    int index = response == null ? -1 : response.indexOf("softwareVersion");
                    // A reply without the key, or too short after it, reports no update.
                    if (index >= 0 && response.length() >= index + 21) {
                        // Takes the three characters starting 18 past the key's start; for
                        // example, with the key at index 100 it reads characters 118 to 120, which
                        // needs a reply of at least 121 characters.
                        serverVer = response.substring(index + 18, index + 21);
                    } else {
                        versionListener.onUpdate(false);
                        return;
                    }
                    // Only a server value containing "1." is compared, and the comparison is
                    // numeric. For example, local "1.4" against server "1.5" gives 1.4 < 1.5 and
                    // reports an update.
                    // A local version that is no plain number, such as "1.2.3", reports no update.
                    if (serverVer != null && serverVer.contains("1.") && localVer != null && localVer.matches("\\d+(\\.\\d+)?")) {
                        if (Float.parseFloat(localVer) < Float.parseFloat(serverVer)) {
                            Log.d(TAG, "UPDATE OK");
                            versionListener.onUpdate(true);
                        } else {
                            Log.d(TAG, "UPDATE NO");
                            versionListener.onUpdate(false);
                        }
                    } else {
                        versionListener.onUpdate(false);
                    }
                }

                @Override
                public void exceptionOccured(final String exception, final Exception e) {
                    versionListener.onUpdate(false);
                }

                @Override
                public void cancelled() {
                    versionListener.onUpdate(false);
                }

            });
        } else {
            versionListener.onUpdate(false);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void requestServerVersion(final AsyncCallback<String> versionListener) {
        AsyncExecutor<String> async = new AsyncExecutor<String>();
        Callable<String> callable = new Callable<String>() {
            public String call() throws Exception {

                HttpClient httpClient = null;
                HttpResponse response = null;
                String content = null;
                try {
                    httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet("http://goo.gl/LH2aqS");
                    response = httpClient.execute(request);

                    // Only a 200 reply is read, and its body is decoded as UTF-8.
                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        response.getEntity().writeTo(buffer);
                        content = buffer.toString("utf-8");
                    } else {
                        // On other statuses the entity stream is closed without being read.
                        InputStream inputStream = response.getEntity().getContent();
                        inputStream.close();
                        Log.e(TAG, "response fail : " + response.getStatusLine() + "/" + response.getStatusLine().getStatusCode());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "response exception " + e);
                }


                return content;
            }
        };

        async.setCallable(callable);
        async.setCallback(versionListener);

        try {
            // API 10 and below use plain execute; newer levels force the serial executor
            // explicitly.
            if (Build.VERSION.SDK_INT <= 10) {
                async.execute();
            } else {
                async.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "error : " + e.toString());
        }

    }

    /**
     * Wraps a relay in an executor task whose callable does nothing and returns null, so the only
     * work is the callback's onResult, run by AsyncExecutor after the task instead of by the
     * caller.
     */
    private class AsyncObjectCallback {
        private AsyncExecutor<Object> async = null;

        public AsyncObjectCallback(AsyncCallback<Object> listener) {
            async = new AsyncExecutor<Object>();
            Callable<Object> callable = new Callable<Object>() {
                public Object call() throws Exception {

                    return null;
                }
            };

            async.setCallable(callable);
            async.setCallback(listener);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void send() {
            try {
                // Newer API levels run the empty task on the shared thread pool; failures to start
                // are only logged, and the relayed event is then lost.
                if (Build.VERSION.SDK_INT <= 10) {
                    async.execute();
                } else {
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            } catch (Exception e) {
                Log.e("", "error : " + e.toString());
            }
        }
    }

    /**
     * Callback registered statically so callers can learn of service starts without holding an
     * instance.
     */
    public interface OnCommunicationServiceListener {
        void onStartService(EVENT_TYPE eventType);
    }

    /**
     * Static list, so registrations outlive any single service instance; duplicates are allowed
     * and each copy is called.
     */
    private static ArrayList<OnCommunicationServiceListener> comList
            = new ArrayList<OnCommunicationServiceListener>();

    public static void addOnCommunicationServiceListener(OnCommunicationServiceListener commList) {
        comList.add(commList);
    }

    public static void removeOnCommunicationServiceListener(OnCommunicationServiceListener commList) {
        comList.remove(commList);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onEvent(final EVENT_TYPE type) {

        // The listeners are called from onPreExecute, which AsyncTask runs on the thread that
        // starts the task, so they run during onStartCommand; doInBackground does nothing.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                for (OnCommunicationServiceListener context : comList) {
                    context.onStartService(type);
                }
            }

        };

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            task.execute((Void[])null);
        }

    }

    public String getSavePath() {
        // Only the last directory level is created, and the path is returned even if creation
        // fails.
        String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        File file = new File(extRoot);
        if(!file.exists()) {
            file.mkdir();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
    }
}
