/*
 * Runs peer discovery, connection setup and file transfer over either a Wi-Fi Direct (P2P)
 * interface or a plain Wi-Fi interface. Which path it takes depends on an integer transfer mode (1
 * to 4) and a sender/receiver flag. Callers register listeners, call setShareMode and then
 * setFileTransferMode, then discoveryService, connect, and sendFileInfo/sendFile. Results come
 * back through the two interface-listener objects and the private Handler, which dispatches
 * numbered messages posted by the socket helpers, by DataRequest instances and by this class
 * itself. Mutable fields such as commMode, isSender, isOwner, curState, isFirst and isNormalEnd
 * carry state between these asynchronous callbacks, and two timers bound the discovery and
 * connection phases.
 */
package com.synolio.comm.CommManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synolio.comm.CommManager.Interface.NetworkInterface;
import com.synolio.comm.CommManager.Interface.NetworkInterfaceListener;
import com.synolio.comm.CommManager.Interface.P2pNetworkInterface;
import com.synolio.comm.CommManager.Interface.P2pNetworkInterfaceListener;
import com.synolio.comm.CommManager.Sender.ClientSocketAsync;
import com.synolio.comm.CommManager.Sender.DataRequest;
import com.synolio.comm.CommManager.Sender.HostSocketAsync;
import com.synolio.comm.CommManager.WifiInterface.WifiInterface;
import com.synolio.comm.CommManager.WifiP2pInterface.WifiP2pInterface;
import com.synolio.comm.DataManager.FileInformation;
import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.comm.ServiceManager.listeners.ClientFileShareListener;
import com.synolio.comm.ServiceManager.listeners.ComListener;
import com.synolio.comm.ServiceManager.listeners.DeviceUpdateListener;
import com.synolio.comm.ServiceManager.listeners.FileStateHistoryListener;
import com.synolio.comm.ServiceManager.listeners.NetworkConnectionListener;
import com.synolio.comm.ServiceManager.listeners.RequestListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one Wi-Fi interface, one P2P interface, one host-socket helper and one
 * client-socket helper at a time; every method that installs a new helper first closes or drops
 * the previous one through setConnectionInterface or the teardown methods.
 */
public class ComManager {

    public static final String TAG = "ComManager";
    /**
     * Read once from a system property, with a fixed default; used as the peer address whenever
     * this device is not the group owner (handler cases 5 and 6, and sendFileInfo outside mode 2).
     */
    public static final String ADDRESS = System.getProperty("ezfilemanager.group.owner", "192.168.49.1");

    public static final boolean DEBUG = false;


    private CONNECTION_INTERFACE mInterface;
    private Context context = null;
    private NetworkInterface networkInterface = null;
    private P2pNetworkInterface p2pNetworkInterface = null;
    /**
     * Created on the receiving side (responseFileInfo or cancelFile) and aimed at the host's
     * address, so the receiver can answer, end or cancel a transfer.
     */
    private DataRequest fileReceiver = null;
    /**
     * Created by sendFileInfo on the sending side; sendFile, cancelFile and handler cases 0, 8 and
     * 16 all assume it already exists.
     */
    private DataRequest fileSender = null;
    private DeviceUpdateListener deviceUpdateListener = null;
    private ClientFileShareListener clientFileShareListener = null;
    private RequestListener requestListener = null;
    private FileStateHistoryListener historyListener = null;
    private NetworkConnectionListener networkConnectionListener = null;
    /**
     * Opened by the side that sends files in modes 2, 3 and 4, and in mode 1 by the side that is
     * not group owner; its getClienttIp() supplies the peer address for sendFileInfo.
     */
    private HostSocketAsync hostSocketAsync;
    /**
     * Opened by the receiving side in modes 2, 3 and 4, and in mode 1 by the group owner; handler
     * case 5 starts it with the save path.
     */
    private ClientSocketAsync clientSocketAsync;
    /**
     * Cached by connect from the chosen device; reported as the peer name in handler case 11 when
     * the name is not carried in the message.
     */
    private String clientName = null;
    /**
     * Cached by connect and consumed once by sendFileInfo in mode 2, which then clears it so later
     * calls fall back to the host socket's peer address.
     */
    private String clientIp = null;
    private Timer connectionTimeOverTimer, discoveryTimeOverTimer;
    /**
     * Devices found during the current discovery; discoveryService empties it, case 13 and
     * onWifiP2pListUpdated add to it, and onWifiListUpdated swaps in another list object.
     */
    private ArrayList<DeviceInformation> deviceList = new ArrayList<DeviceInformation>();
    /**
     * Batch being sent; fileCnt is the index of the next entry to send, advanced by sendFile and
     * handler cases 0 and 8.
     */
    ArrayList<FileInformation> list;
    ArrayList<File> fileList = new ArrayList<File>();
    /**
     * True only while a mode-1 P2P link is accepted in onDeviceConnected; while set, handler case
     * 22 skips starting service discovery.
     */
    private boolean isConnected = false;
    private String deviceName;
    private boolean isSender = false;
    /**
     * Overwritten by setFileTransferMode so each mode uses its own port; every socket helper and
     * DataRequest created later takes the value current at that moment.
     */
    private int port = 12345;
    private int fileCnt = 0;
    /**
     * Set by either listener's onDeviceConnected; decides who opens which socket and whether
     * disconnect removes the group or drops the Wi-Fi link.
     */
    private boolean isOwner = false;
    /**
     * Ensures sockets are opened only once per connection in onDeviceConnected; cleared by
     * disconnect, teardown and the P2P disconnect callbacks.
     */
    private boolean isFirst = false;
    /**
     * Zero after destroyService or allClearService, which makes every mode switch fall through to
     * its default branch until setFileTransferMode runs again.
     */
    private int commMode = 0;
    /**
     * Set by connect in modes 3 and 4 so that the non-owner side opens its socket when the link
     * comes up; cleared right after that and on authentication errors.
     */
    private boolean isWifiConnect = false;
    /**
     * Last state string reported by onWifiP2pState; the literal "CONNECTED" gates every
     * removeGroup and P2P disconnect call, and their callbacks set it to "DISCONNECTED".
     */
    private String curState = "IDLE";
    /**
     * When true, searchWifiDevice stops probing and resets its counter, so setting it through
     * stopDiscovery or the discovery timer ends the subnet scan chain.
     */
    private boolean isTimeOut = true;
    private ComListener wifiListener = null;
    /**
     * Records which side last cancelled (1 for the sender's fileSender, 2 for the receiver's
     * fileReceiver) so handler case 16 can resend the cancel to the right peer.
     */
    private int cancelMode = 0;
    /**
     * Guards stabilizeDiscovery against re-entry until an onWifiStabilized callback clears it.
     */
    private boolean isStablizing = false;
    /**
     * Set only on the mode-2 receiver once Wi-Fi has stabilized; discoveryService consumes it to
     * reopen the client socket 5 seconds later.
     */
    private boolean isStablized = false;
    /**
     * Marks that a transfer finished or was cancelled through a message; when a disconnect arrives
     * with it false and progress is between 0 and 100, the listeners get onCancel(true). Both
     * disconnect handlers reset it.
     */
    private boolean isNormalEnd = false;
    /**
     * Last info string sent or answered, kept so handler case 19 can resend it.
     */
    private String fileInfo = null;

    /**
     * Last octet probed by the mode-2 subnet scan; it stays in 1..254 because it wraps back to 1
     * when it reaches 255.
     */
    private int reqCnt = 1;
    /**
     * Makes the first group creation after setFileTransferMode run with no delay; later
     * discoveries wait 500 ms.
     */
    private boolean isFirstDiscovery = false;

    /**
     * All four values are passed to Timer.schedule and so are milliseconds: 30 s for connecting,
     * 60 s for either kind of discovery, 80 s for group creation.
     */
    private final int CONNECTION_CANCEL_TIME = 30000;
    private final int DiSCOVERY_WIFI_DIRECT_CANCEL_TIME = 60000;
    private final int DiSCOVERY_WIFI_CANCEL_TIME = 60000;
    private final int DiSCOVERY_CREATE_GROUP = 80000;

    /**
     * The P2P interface is created only on API level 16 and above; on older devices
     * p2pNetworkInterface stays null and only the Wi-Fi path is available.
     */
    public ComManager(Context context) {
        this.context = context;
        if(Build.VERSION.SDK_INT > 15){
            p2pNetworkInterface = new WifiP2pInterface(context, true);
            p2pNetworkInterface.setInterfaceListener(p2pInterfaceListener);
        }
    }

    /**
     * 사용할 interface를 설정한다.
     */
    public void setConnectionInterface(CONNECTION_INTERFACE connection){

        // Drops the previous Wi-Fi interface before anything else, so only WIFI below recreates
        // one; any other value leaves networkInterface null.
        if(networkInterface != null) {
            networkInterface.destroyManager();
            networkInterface = null;
        }

        // Tears down an active P2P group; removeGroup is asynchronous, so curState can still read
        // "CONNECTED" until the callback runs.
        if(p2pNetworkInterface != null && curState.equalsIgnoreCase("CONNECTED")) {

            p2pNetworkInterface.removeGroup(new ComListener() {
                @Override
                public void onSuccess(int mode) {
                    curState = "DISCONNECTED";
                    Log.e(TAG, "setConnectionInterface removeGroup onSuccess");

                }

                @Override
                public void onFailure(int mode, int reason) {
                    curState = "DISCONNECTED";
                    Log.e(TAG, "setConnectionInterface removeGroup onFailure reason = "+reason);



                }

                @Override
                public void onTimeOver(int mode) {

                }
            });
        }

        if(p2pNetworkInterface != null) {
            p2pNetworkInterface.removeLocalService();
        }

        // Sockets are closed here so that the mode being entered can open fresh ones on its own
        // port.
        if(hostSocketAsync != null) {
            hostSocketAsync.socketClose();
            hostSocketAsync = null;
        }

        if(clientSocketAsync != null) {
            clientSocketAsync.socketClose();
            clientSocketAsync = null;
        }

        // WifiInterface reads commMode at construction, which is why setFileTransferMode assigns
        // commMode before it calls this method.
        if (connection == CONNECTION_INTERFACE.WIFI) {

            networkInterface = new WifiInterface(context, commMode);
            networkInterface.setInterfaceListener(interfaceListener);
        }
    }

    /**
     *  fileShare 할때 send, receive Mode 설정
     */
    public void setShareMode(boolean isSender){
        // Must be called before setFileTransferMode, which reads isSender to choose between host
        // and client sockets and between the P2P and Wi-Fi sides.
        this.isSender = isSender;
    }

    /**
     * fileTransfer 모드 설정하기
     */
    public void setFileTransferMode(int mode){
        // Clears the connection, end, stabilization and first-discovery flags so that nothing from
        // a previous session leaks into the new mode.
        commMode = mode;
        isConnected = false;
        isNormalEnd = false;
        isStablized = false;
        isFirstDiscovery = false;
        // Mode 1 uses P2P only. Mode 2 uses Wi-Fi only and opens its socket at once. Modes 3 and 4
        // split the roles: in mode 3 the sender takes the P2P side and the receiver the Wi-Fi
        // side, and mode 4 is the mirror image.
        switch(mode) {
            case 1:
                port = 12345;
                isTimeOut = true;

                if(p2pNetworkInterface != null){
                    p2pNetworkInterface.registerReceiver();
                }

                setConnectionInterface(CONNECTION_INTERFACE.INTERNET);
                break;
            case 2:
                port = 12346;

                if(p2pNetworkInterface != null){
                    p2pNetworkInterface.unregisterReceiver();
                }

                setConnectionInterface(CONNECTION_INTERFACE.WIFI);

                if(isSender){
                    // requestListener is handed over at construction, so setRequestListener has to
                    // run before this mode is selected on the sending side.
                    hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                    hostSocketAsync.socketOpen();
                }else{
                    isTimeOut = true;
                    clientSocketAsync = new ClientSocketAsync(port, handler);
                    clientSocketAsync.socketOpen();
                }

                break;
            case 3:

                port = 12347;
                isTimeOut = true;
                // The P2P side here does group creation later in discoveryService, and
                // isFirstDiscovery lets that first attempt run without delay.
                if(isSender){
                    isFirstDiscovery = true;

                    setConnectionInterface(CONNECTION_INTERFACE.INTERNET);

                    if(p2pNetworkInterface != null){
                        p2pNetworkInterface.registerReceiver();
                    }

                }else{
                    if(p2pNetworkInterface != null){
                        p2pNetworkInterface.unregisterReceiver();
                    }

                    setConnectionInterface(CONNECTION_INTERFACE.WIFI);
                }

                break;
            case 4:
                port = 12348;
                isTimeOut = true;
                if(!isSender){
                    isFirstDiscovery = true;

                    setConnectionInterface(CONNECTION_INTERFACE.INTERNET);

                    if(p2pNetworkInterface != null){
                        p2pNetworkInterface.registerReceiver();
                    }

                }else{
                    if(p2pNetworkInterface != null){
                        p2pNetworkInterface.unregisterReceiver();
                    }

                    setConnectionInterface(CONNECTION_INTERFACE.WIFI);
                }
                break;
            default :
                break;

        }



    }

    /**
     * 네트워크 연결 상태 변화를 전달받을 리스너를 설정한다.
     */
    public void setWifiP2pConnectionListener(NetworkConnectionListener listener){
        this.networkConnectionListener = listener;
    }

    /**
     * file receive 하는 상태가 전달되게 한다.
     * 화일 상태 받아오기 위해 설정한다.
     */
    public void setClientFileShareListener(ClientFileShareListener listener){
        clientFileShareListener = listener;
    }

    /**
     * file reference history를 위한 받아오는 리스너 설정한다.
     */
    public void setFileStateHistoryListener(FileStateHistoryListener listener){
        historyListener = listener;
    }

    /**
     * 파일 전송할때 보낼 파일 상태 받아오기 위해 설정
     */
    public void setRequestListener(RequestListener listener){
        requestListener = listener;
    }

    /**
     * progress bar pop up 화면 설정
     */
    public void setViewProgress(boolean isResume){
        // Forwards the popup flag to whichever transfer helper exists; either one may be null
        // depending on the side and the phase.
        if(clientSocketAsync != null) {
            clientSocketAsync.setResumePopup(isResume);
        }

        if(fileSender != null){
            fileSender.setResumePopup(isResume);
        }
    }

    /**
     * 현재 모드에 맞게 주변 디바이스 검색을 시작한다.
     */
    public void discoveryService(DeviceUpdateListener listener){

        // Kept for the discovery timer's onTimeOut and for device-list updates from the scan and
        // from both interface listeners.
        deviceUpdateListener = listener;

        deviceList.clear();

        // Each branch arms the discovery timer and then posts a delayed handler message: 22 starts
        // P2P service discovery, 21 starts a Wi-Fi scan, 20 creates a P2P group. The mode-2 sender
        // instead scans the local subnet.
        switch(commMode){
            case 1:
                startDiscoveryTimer(DiSCOVERY_WIFI_DIRECT_CANCEL_TIME);
                handler.sendEmptyMessageDelayed(22, 500);
                break;
            case 2:
                if(isSender) {
                    // Clearing isTimeOut is what allows searchWifiDevice to keep chaining probes
                    // until the timer fires or stopDiscovery runs.
                    isTimeOut = false;
                    startDiscoveryTimer(DiSCOVERY_WIFI_CANCEL_TIME);
                    reqCnt = 1;
                    searchWifiDevice();

                }else{
                    // The mode-2 receiver does not discover; once Wi-Fi has stabilized, handler
                    // case 17 recreates its client socket after 5 s.
                    if(isStablized) {
                        isStablized = false;
                        handler.sendEmptyMessageDelayed(17, 5000);
                    }
                }
                break;
            case 3:

                if(!isSender) {
                    startDiscoveryTimer(DiSCOVERY_WIFI_DIRECT_CANCEL_TIME);

                    if(p2pNetworkInterface != null){
                        // Stops any P2P peer search before the Wi-Fi scan started by message 21,
                        // 200 ms later.
                        p2pNetworkInterface.stopPeersDiscovery();
                    }

                    handler.sendEmptyMessageDelayed(21, 200);
                }else{
                    // The group-creating side first removes any group it still holds, then asks
                    // for a new one through message 20.
                    if(p2pNetworkInterface != null && curState.equalsIgnoreCase("CONNECTED")){

                        p2pNetworkInterface.removeGroup(new ComListener() {
                            @Override
                            public void onSuccess(int mode) {
                                curState = "DISCONNECTED";
                                Log.e(TAG, "discovery removeGroup onSuccess");

                            }

                            @Override
                            public void onFailure(int mode, int reason) {
                                curState = "DISCONNECTED";
                                Log.e(TAG, "discovery removeGroup onFailure reason = "+reason);



                            }

                            @Override
                            public void onTimeOver(int mode) {

                            }
                        });
                    }

                    startDiscoveryTimer(DiSCOVERY_CREATE_GROUP);
                    // For example, the first call after setFileTransferMode(3) on a sender posts
                    // message 20 immediately; later calls wait 500 ms after issuing the
                    // removeGroup above.
                    if(isFirstDiscovery) {
                        isFirstDiscovery = false;
                        handler.sendEmptyMessageDelayed(20, 0);
                    }else{
                        handler.sendEmptyMessageDelayed(20, 500);
                    }
                }
                break;
            case 4:
                if(isSender) {
                    startDiscoveryTimer(DiSCOVERY_WIFI_DIRECT_CANCEL_TIME);

                    if(p2pNetworkInterface != null){
                        p2pNetworkInterface.stopPeersDiscovery();
                    }

                    handler.sendEmptyMessageDelayed(21, 200);
                }else{
                    if(p2pNetworkInterface != null && curState.equalsIgnoreCase("CONNECTED")){

                        p2pNetworkInterface.removeGroup(new ComListener() {
                            @Override
                            public void onSuccess(int mode) {
                                curState = "DISCONNECTED";
                                Log.e(TAG, "discovery removeGroup onSuccess");

                            }

                            @Override
                            public void onFailure(int mode, int reason) {
                                curState = "DISCONNECTED";
                                Log.e(TAG, "discovery removeGroup onFailure reason = "+reason);



                            }

                            @Override
                            public void onTimeOver(int mode) {

                            }
                        });
                    }
                    startDiscoveryTimer(DiSCOVERY_CREATE_GROUP);
                    if(isFirstDiscovery) {
                        isFirstDiscovery = false;
                        handler.sendEmptyMessageDelayed(20, 0);
                    }else{
                        handler.sendEmptyMessageDelayed(20, 500);
                    }
                }
                break;
            default :
                break;

        }

    }

    /**
     * Also ends the subnet scan chain through isTimeOut; P2P peer discovery is stopped for every
     * mode except 1.
     */
    public void stopDiscovery(){
        Log.d(TAG, "stopDiscovery");
        isTimeOut = true;
        stopDiscoveryTimer();

        if(p2pNetworkInterface != null){
            p2pNetworkInterface.stopDiscovery();
            if(commMode != 1) {
                p2pNetworkInterface.stopPeersDiscovery();
            }
        }
        if(networkInterface != null) {
            networkInterface.stopDiscovery();
        }

    }

    /**
     * Replaces any pending discovery timer so only one is armed. When it fires, on the Timer's
     * background thread rather than the handler's, it cancels itself, sets isTimeOut and calls
     * onTimeOut.
     */
    private void startDiscoveryTimer(int timeSecond) {
        if (discoveryTimeOverTimer != null) {
            Log.d(TAG, ">>> stop And Timer 1");
            stopDiscoveryTimer();
        }
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, ">>> stop And Timer 2");
                stopDiscoveryTimer();

                if (deviceUpdateListener != null) {
                    Log.d(TAG, ">>> stop And Timer 3");
                    isTimeOut = true;
                    deviceUpdateListener.onTimeOut();
                }
            }
        };

        discoveryTimeOverTimer = new Timer();
        discoveryTimeOverTimer.schedule(tt, timeSecond);
    }

    private void stopDiscoveryTimer() {
        Log.d(TAG, ">>> stop And Timer 4");
        if (discoveryTimeOverTimer != null) {
            Log.d(TAG, ">>> stop And Timer 5");
            discoveryTimeOverTimer.cancel();
            discoveryTimeOverTimer = null;
        }
    }


    /**
     * Stops discovery, then asks the interface serving this side to stabilize: the P2P side for
     * mode 1, the mode-3 sender and the mode-4 receiver, and the Wi-Fi side otherwise. Either
     * listener's onWifiStabilized clears isStablizing.
     */
    public void stabilizeDiscovery() {

        if(!isStablizing){
            stopDiscovery();

            if(deviceUpdateListener != null){
                deviceUpdateListener.onStartStablize();
            }

            if(commMode == 1 ||
                    (commMode == 3 &&
                            isSender == true) ||
                    (commMode == 4 &&
                            isSender == false)) {

                if(p2pNetworkInterface != null) {
                    isStablizing = true;
                    p2pNetworkInterface.stabileWifi();
                }

            }else{

                // With no Wi-Fi interface and mode 0, one is created and stabileWifi runs 500 ms
                // later through handler case 18 instead of right away.
                isStablizing = true;
                if (networkInterface != null) {
                    networkInterface.stabileWifi();
                } else {
                    if (commMode == 0 && p2pNetworkInterface != null) {
                        p2pNetworkInterface.unregisterReceiver();
                        setConnectionInterface(CONNECTION_INTERFACE.WIFI);
                        handler.sendEmptyMessageDelayed(18, 500);
                    } else {
                        setConnectionInterface(CONNECTION_INTERFACE.WIFI);
                        networkInterface.stabileWifi();
                    }
                }
            }

        }
    }

    /**
     * Resets the session flags and sockets but keeps the P2P interface alive, removing only its
     * local service and link; allClearService, by contrast, destroys it.
     */
    public void destroyService(){

        isFirst = false;
        isWifiConnect = false;
        commMode = 0;
        isSender = false;
        isTimeOut = true;
        isConnected = false;

        stopDiscoveryTimer();

        if(networkInterface != null) {
            networkInterface.destroyManager();
            networkInterface = null;
        }

        if(p2pNetworkInterface != null){
            p2pNetworkInterface.removeLocalService();

            // The disconnect result only updates curState, since no caller listener is involved
            // here.
            if(curState.equalsIgnoreCase("CONNECTED")) {
                p2pNetworkInterface.disconnect(new ComListener() {
                    @Override
                    public void onSuccess(int mode) {
                        curState = "DISCONNECTED";
                    }

                    @Override
                    public void onFailure(int mode, int reason) {
                        curState = "DISCONNECTED";
                        Log.e(TAG, "destroyService disconnect FAIL = "+reason);
                    }

                    @Override
                    public void onTimeOver(int mode) {

                    }
                });
            }
        }


        // Closing the sender's current socket makes any blocking write on it fail; setStopThread
        // is then called whether or not a socket was open.
        if (fileSender != null) {
            Socket socket = fileSender.getCurrentSocket();

            if (socket != null && !socket.isClosed()) {
                try {
                    OutputStream writer = socket.getOutputStream();
                    if (writer != null)
                        writer.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            fileSender.setStopThread();
        }

        // The client helper is closed and flagged as cancelled before the reference is dropped.
        if(clientSocketAsync != null) {
            clientSocketAsync.socketClose();
            clientSocketAsync.setCancelFile(true);
            clientSocketAsync = null;
        }

        if(hostSocketAsync != null) {
            hostSocketAsync.socketClose();
            hostSocketAsync = null;
        }

    }


    /**
     * Same reset as destroyService, but it also destroys and nulls the P2P interface, which only
     * the constructor creates; afterwards this instance can use only the Wi-Fi path.
     */
    public void allClearService(){
        isFirst = false;
        isWifiConnect = false;
        commMode = 0;
        isSender = false;
        isTimeOut = true;
        isConnected = false;

        stopDiscoveryTimer();

        if(p2pNetworkInterface != null){
            p2pNetworkInterface.destroyManager();
            p2pNetworkInterface = null;
        }

        if(networkInterface != null) {
            networkInterface.destroyManager();
            networkInterface = null;
        }

        if (fileSender != null) {
            Socket socket = fileSender.getCurrentSocket();

            if (socket != null && !socket.isClosed()) {
                try {
                    OutputStream writer = socket.getOutputStream();
                    if (writer != null)
                        writer.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            fileSender.setStopThread();
        }

        if(clientSocketAsync != null) {
            clientSocketAsync.socketClose();
            clientSocketAsync.setCancelFile(true);
            clientSocketAsync = null;
        }

        if(hostSocketAsync != null) {
            hostSocketAsync.socketClose();
            hostSocketAsync = null;
        }

    }

    /**
     * Starts connecting to a discovered device under a 30 s timeout. The timer is cancelled by
     * onDeviceConnected, by handler cases 5, 6 and 11, or by a failure callback; otherwise the
     * caller's listener gets onTimeOver(1).
     */
    public void connect(final DeviceInformation deviceInformation, final ComListener listener) {

        isTimeOut = true;
        wifiListener = listener;

        // The name and address are cached only for a non-null device; handler case 11 and
        // sendFileInfo read them later.
        if(deviceInformation != null) {
            clientName = deviceInformation.nickname;
            clientIp = deviceInformation.address;
        }

        // The no-argument Handler binds to the calling thread's Looper, so connect must be called
        // from a thread that has one, and onTimeOver is delivered there.
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {

                    case 0 : //time over call

                        if(listener != null) {
                            listener.onTimeOver(1);
                        }

                        break;
                    default :
                        break;
                }
            }
        };

        // Cancels a timer left from an earlier connect so that only the newest attempt can time
        // out.
        if(connectionTimeOverTimer != null) {
            connectionTimeOverTimer.cancel();
            connectionTimeOverTimer = null;
        }

        connectionTimeOverTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "====connect TIMEOUT=====");
                handler.sendEmptyMessage(0); // 타임아웃메시지
            }
        };
        connectionTimeOverTimer.schedule(tt, CONNECTION_CANCEL_TIME);

        switch(commMode) {
            // A P2P connect success is forwarded but the timer keeps running; it is cancelled
            // later when onDeviceConnected arrives.
            case 1:

                p2pNetworkInterface.connect(deviceInformation, new ComListener() {
                    @Override
                    public void onSuccess(int mode) {

                        if (listener != null) {
                            listener.onSuccess(mode);
                        }

                    }

                    @Override
                    public void onFailure(int mode, int reason) {
                        if (connectionTimeOverTimer != null) {
                            connectionTimeOverTimer.cancel();
                            connectionTimeOverTimer = null;
                        }

                        if (listener != null) {
                            listener.onFailure(mode, reason);
                        }

                    }

                    @Override
                    public void onTimeOver(int mode) {

                    }
                }, isSender);
                break;
            case 2:

                // Mode 2 sends a connect request carrying this device's model name; the listener
                // gets no direct result here, and the reply arrives through the handler.
                requestConnect(deviceInformation);

                break;
            case 3:
            case 4:
                // Set before enableNetwork so that the non-owner branch of onDeviceConnected opens
                // this side's socket once the Wi-Fi link comes up.
                isWifiConnect = true;
                networkInterface.enableNetwork(deviceInformation, new ComListener() {
                    @Override
                    public void onSuccess(int mode) {
                        if (listener != null) {
                            listener.onSuccess(mode);
                        }

                    }

                    @Override
                    public void onFailure(int mode, int reason) {
                        if (connectionTimeOverTimer != null) {
                            connectionTimeOverTimer.cancel();
                            connectionTimeOverTimer = null;
                        }

                        if (listener != null) {
                            listener.onFailure(mode, reason);
                        }
                    }

                    @Override
                    public void onTimeOver(int mode) {

                    }
                });

                break;
            default :
                break;
        }

    }

    /**
     * Clears connect-time flags and the timer, then cancels the pending P2P connect; with no P2P
     * interface the listener is never called.
     */
    public void cancelConnection(final ComListener listener){

        isFirst = false;
        isWifiConnect = false;
        if(connectionTimeOverTimer != null) {
            connectionTimeOverTimer.cancel();
            connectionTimeOverTimer = null;
        }

        if(p2pNetworkInterface != null) {
            p2pNetworkInterface.cancel(new ComListener() {
                @Override
                public void onSuccess(int mode) {
                    if (listener != null) {
                        listener.onSuccess(mode);
                    }
                }

                @Override
                public void onFailure(int mode, int reason) {
                    if (listener != null) {
                        listener.onFailure(mode, reason);
                    }
                }

                @Override
                public void onTimeOver(int mode) {

                }
            });
        }
    }

    /**
     * Closes both sockets first, then ends the link for the current mode. When nothing is
     * connected the listener gets onSuccess(3) at once; in the non-owner mode-3/4 case it gets
     * nothing if there is no Wi-Fi interface.
     */
    public void disconnect(final ComListener listener){

        isFirst = false;
        isConnected = false;
        isWifiConnect = false;

        if(clientSocketAsync != null) {
            clientSocketAsync.socketClose();
            clientSocketAsync = null;
        }

        if(hostSocketAsync != null) {
            hostSocketAsync.socketClose();
            hostSocketAsync = null;
        }

        switch(commMode) {
            case 1:

                if(p2pNetworkInterface != null && curState.equalsIgnoreCase("CONNECTED")) {

                    p2pNetworkInterface.disconnect(new ComListener() {
                        @Override
                        public void onSuccess(int mode) {
                            curState = "DISCONNECTED";
                            if (listener != null) {
                                listener.onSuccess(mode);
                            }
                        }

                        @Override
                        public void onFailure(int mode, int reason) {
                            curState = "DISCONNECTED";
                            if (listener != null) {
                                listener.onFailure(mode, reason);
                            }
                        }

                        @Override
                        public void onTimeOver(int mode) {

                        }
                    });
                }else{
                    if (listener != null) {
                        listener.onSuccess(3);
                    }
                }
                break;
            case 2:
                if(listener != null) {
                    listener.onSuccess(3);
                }
                break;
            case 3:
            case 4:

                // The group owner removes its group (if connected) and calls enableWAP right away,
                // without waiting for removeGroup to finish; a non-owner leaves the Wi-Fi network
                // through the Wi-Fi interface.
                if(isOwner){

                    if(p2pNetworkInterface != null) {

                        if(curState.equalsIgnoreCase("CONNECTED")) {
                            p2pNetworkInterface.removeGroup(new ComListener() {
                                @Override
                                public void onSuccess(int mode) {
                                    curState = "DISCONNECTED";
                                    if (listener != null) {
                                        listener.onSuccess(mode);
                                    }
                                }

                                @Override
                                public void onFailure(int mode, int reason) {
                                    curState = "DISCONNECTED";
                                    if (listener != null) {
                                        listener.onFailure(mode, reason);
                                    }
                                }

                                @Override
                                public void onTimeOver(int mode) {

                                }
                            });

                        }else{
                            if (listener != null) {
                                listener.onSuccess(3);
                            }
                        }
                        p2pNetworkInterface.enableWAP();
                    }

                }else{
                    if(networkInterface != null) {
                        networkInterface.disconnect(listener);
                    }
                }

                break;
            default :
                break;
        }
    }

    private void searchWifiDevice() {
        if(networkInterface != null) {
            String myAddress = networkInterface.getMyWifiAddress();
            String temp = myAddress.substring(0, myAddress.lastIndexOf(".") + 1);
            Log.e(TAG, "searchWifiDevice reqCnt = " + reqCnt);
            reqCnt++;
            // A timeout or stopDiscovery ends the chain here and resets the counter for the next
            // scan.
            if (isTimeOut) {
                reqCnt = 1;
            } else {
                if (reqCnt >= 255) {
                    reqCnt = 1;
                }
                DataRequest request = new DataRequest(temp + reqCnt, port, handler);
                request.searchingDevice();
            }
        }
    }


    private void requestConnect(DeviceInformation info) {

        // Assumes info is non-null; the request carries this device's model name.
        DataRequest request = new DataRequest(info.address, port, handler);
        request.requestConnect(Build.MODEL);
    }
    /**
     * 파일 목록의 전송을 시작한다.
     * 첫 번째 파일을 보내고 나머지는 handler에서 순서대로 보낸다.
     */
    public void sendFile(ArrayList<FileInformation> files) {

        // Sums the already-sent offsets and the total size of the whole batch for progress
        // reporting. For example, files of 100 and 50 bytes with offsets 0 and 20 give totalBytes
        // 150 and offset 20. fileSender must already exist from sendFileInfo, and the list must
        // not be empty.
        long offset = 0;
        long totalBytes = 0;

        int len = files.size();

        for (int i = 0; i < len; i++) {
            offset += files.get(i).offset;
            totalBytes += files.get(i).file.length();
        }

        fileSender.setFileListInfo(len, totalBytes, offset);

        fileCnt = 0;
        list = files;

        FileInformation info = list.get(fileCnt);
        // Mode 0 sends the file from the start; any other mode resumes it from info.offset.
        if(info.mode == 0) {
            fileSender.sendFile(info.file, info.fileName, info.directory);
        }else{
            fileSender.succeedFile(info.file, info.fileName, info.directory, info.offset);
        }

        // Only the first file is sent here; handler case 0 sends each following one when the
        // sender posts it, until fileCnt equals the list size.
        fileCnt++;

    }

    /**
     * Only acts once a host socket exists. The destination is the cached clientIp or the host
     * socket's peer in mode 2; in other modes it is that peer when this device owns the group,
     * otherwise ADDRESS. The info string is kept so handler case 19 can resend it.
     */
    public void sendFileInfo(String info){
        fileInfo = info;
        if (hostSocketAsync != null) {

            if(commMode == 2) {
                if(clientIp != null) {
                    fileSender = new DataRequest(clientIp, port, requestListener, handler);
                }else {
                    fileSender = new DataRequest(hostSocketAsync.getClienttIp(), port, requestListener, handler);
                }
                fileSender.sendTotalFileInfo(info);
                clientIp = null;
            }else{
                if(isOwner) {

                    fileSender = new DataRequest(hostSocketAsync.getClienttIp(), port, requestListener, handler);
                    fileSender.sendTotalFileInfo(info);
                }else{
                    fileSender = new DataRequest(ADDRESS, port, requestListener, handler);
                    fileSender.sendTotalFileInfo(info);
                }
            }
            fileSender.setFileHistoryListener(historyListener);

        }

    }

    /**
     * Receiver side. Parses the host's JSON array and adds up "offset" for entries whose "mode" is
     * not 0, i.e. resumed files. For example, [{"mode":0},{"mode":1,"offset":300}] gives offset
     * 300. A parse error skips setFileListInfo but the response is still sent. clientSocketAsync
     * must exist.
     */
    public void responseFileInfo(String info, int cnt, long size){
        fileInfo = info;
        Log.d(TAG, "responseFileInfo info = "+info+ "hostIp = "+clientSocketAsync.getHostIp() );

        try {
            JSONArray jarr = new JSONArray(info);
            long offset = 0;
            for(int i=0; i<jarr.length(); i++){
                JSONObject json = jarr.getJSONObject(i);
                if(json.getInt("mode") != 0) {
                    offset+=json.getLong("offset");
                }
            }
            clientSocketAsync.setFileListInfo(cnt, size, offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        clientSocketAsync.setFileHistoryListener(historyListener);
        fileReceiver = new DataRequest(clientSocketAsync.getHostIp(), port, handler);
        fileReceiver.sendResponseFileInfo(info);
    }

    public void cancelFile(int mode, boolean entire) {

        cancelMode = mode;
        // Mode 1 is the sending side and works through fileSender; any other mode is the receiving
        // side and works through clientSocketAsync.
        if (mode == 1) {

            // An entire cancel closes the socket and stops the sender thread before notifying the
            // peer; a single-file cancel closes only the current socket, leaves the thread running
            // and then notifies the peer.
            if(entire){
                Socket socket = fileSender.getCurrentSocket();

                if (socket != null && !socket.isClosed()) {
                    try {
                        OutputStream writer = socket.getOutputStream();
                        if (writer != null)
                            writer.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                fileSender.setStopThread();
                fileSender.sendCancelFile(mode, entire);
            }else {
                Socket socket = fileSender.getCurrentSocket();

                if (socket != null && !socket.isClosed()) {
                    try {
                        OutputStream writer = socket.getOutputStream();
                        if (writer != null)
                            writer.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                fileSender.sendCancelFile(mode, entire);
            }

        } else {
            if(clientSocketAsync != null) {
                // The cancel flag is set before the socket is closed so the receiving helper can
                // tell a cancel from a failure; fileReceiver is created here if responseFileInfo
                // never ran.
                clientSocketAsync.setCancelFile(entire);
                Socket socket = clientSocketAsync.getCurrentSocket();
                if (socket != null) {
                    try {
                        InputStream reader = socket.getInputStream();
                        if (reader != null)
                            reader.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileReceiver == null) {
                    fileReceiver = new DataRequest(clientSocketAsync.getHostIp(), port, handler);
                }

                fileReceiver.sendCancelFile(mode, entire);
            }
        }

    }



    /**
     * Created during construction, so it runs on the Looper of the thread that builds ComManager.
     * Socket helpers and DataRequest instances post numbered messages to it, and this class posts
     * its own delayed ones (17, 18, 20, 21, 22).
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            Log.d(TAG, "HANDLER commMode = " + commMode + " WHAT = " + msg.what);

            switch (msg.what) {

                case 0: // Request File Send

                    // When the whole batch has gone out, only an obj of "cancel" ends it here with
                    // onEnd(true); otherwise the end is reported by case 7.
                    if(fileCnt == list.size()) {
                        if(msg.obj != null && msg.obj.equals("cancel")){
                            if(requestListener != null){
                                isNormalEnd = true;
                                requestListener.onEnd(true);
                            }
                        }
                        break;
                    }

                    FileInformation info = list.get(fileCnt);

                    if (info.mode == 0) {
                        fileSender.sendFile(info.file, info.fileName, info.directory);
                    } else {
                        fileSender.succeedFile(info.file, info.fileName, info.directory, info.offset);
                    }

                    fileCnt++;


                    break;

                case 1: //save info

                    if (requestListener != null) {
                        requestListener.onResponseInfo((String)msg.obj);
                    }

                    break;

                case 2: // file receive complete

                    // Tells the host this batch has arrived before handing the received files to
                    // the listener; fileReceiver and clientFileShareListener must both be set.
                    fileReceiver.sendEndFile();

                    ArrayList<File> receivedFiles = (ArrayList<File>)msg.obj;

                    clientFileShareListener.onReceiveFile(receivedFiles);

                    break;

                case 3: // complete from host

                    isNormalEnd = true;
                    if (clientFileShareListener != null) {
                        clientFileShareListener.onEnd(false);
                    }

                    break;

                case 4: // cancel

                    isNormalEnd = true;
                    if(isSender){
                        if(requestListener != null) {
                            requestListener.onCancel(true);
                        }
                    }else{
                        if (clientFileShareListener != null) {
                            clientFileShareListener.onCancel(true);
                        }
                    }
                    break;

                // Starts the client helper saving into the service's save path; in modes 3 and 4
                // the non-owner announces its model name to ADDRESS, and the connection timer is
                // cancelled.
                case 5:

                    if (clientSocketAsync != null) {
                        clientSocketAsync.start(clientFileShareListener, CommunicationService.getInstance().getSavePath());
                    }

                    if (commMode == 3 || commMode == 4) {
                        if(!isOwner) {
                            DataRequest request = new DataRequest(ADDRESS, port, handler);
                            request.sendWifiInfo(Build.MODEL);
                        }
                        if(connectionTimeOverTimer != null) {
                            connectionTimeOverTimer.cancel();
                            connectionTimeOverTimer = null;
                        }
                    }
                    break;

                case 6: // dectect client

                    if (hostSocketAsync != null) {
                        hostSocketAsync.start();
                    }

                    // In mode 1 the announced name is deviceName, received earlier through
                    // onDeviceInfo; in modes 3 and 4 it is the model name, sent only when this
                    // device is not the group owner.
                    if(commMode == 1){

                        DataRequest request = new DataRequest(ADDRESS, port, handler);
                        request.sendWifiInfo(deviceName);


                    }else if(commMode == 3 || commMode == 4){

                        if(!isOwner) {
                            DataRequest request = new DataRequest(ADDRESS, port, handler);
                            request.sendWifiInfo(Build.MODEL);
                        }

                        if(connectionTimeOverTimer != null) {
                            connectionTimeOverTimer.cancel();
                            connectionTimeOverTimer = null;
                        }
                    }

                    break;

                case 7: // complete client
                    isNormalEnd = true;
                    if (requestListener != null) {
                        requestListener.onEnd(false);
                    }
                    break;

                case 8: // cancel host

                    // arg1 of 2 means the peer cancelled everything: the sender thread stops and
                    // onCancel(true) is called. Any other value is a single-file cancel, handled
                    // only when getCancelSize() is non-zero.
                    boolean host = false;
                    if(msg.arg1 == 2){
                        host = true;
                    }
                    if(!host){
                        if(fileSender.getCancelSize() != 0) {

                            // If the cancelled file was the last one, the batch ends with
                            // onEnd(true); otherwise the listener gets onCancel(false) and the
                            // next file is sent, just as in case 0.
                            if(fileCnt == list.size()) {
                                isNormalEnd = true;
                                fileSender.setCancelFile(true);
                                if (requestListener != null) {
                                    requestListener.onEnd(true);
                                }
                                break;
                            }

                            fileSender.setCancelFile(host);
                            if (requestListener != null) {
                                requestListener.onCancel(host);
                            }

                            FileInformation info1 = list.get(fileCnt);
                            if (info1.mode == 0) {
                                fileSender.sendFile(info1.file, info1.fileName, info1.directory);
                            } else {
                                fileSender.succeedFile(info1.file, info1.fileName, info1.directory, info1.offset);
                            }

                            fileCnt++;
                        }

                    }else{
                        isNormalEnd = true;
                        fileSender.setStopThread();
                        if (requestListener != null) {
                            requestListener.onCancel(host);
                        }
                    }
                    break;

                case 9: // cancel client

                    // Receiver-side mirror of case 8: arg1 of 2 cancels everything, an obj of
                    // "last" means the cancelled file was the final one and ends the batch with
                    // onEnd(true), and anything else is a single-file cancel.
                    boolean client = false;
                    if(msg.arg1 == 2){
                        client = true;
                    }
                    if(client){
                        isNormalEnd = true;
                        if (clientFileShareListener != null) {
                            clientFileShareListener.onCancel(client);
                        }
                    }else{
                        if(msg.obj != null && msg.obj.equals("last")){
                            isNormalEnd = true;
                            if (clientFileShareListener != null) {
                                clientFileShareListener.onEnd(true);
                            }
                        }else {
                            if (clientFileShareListener != null) {
                                clientFileShareListener.onCancel(client);
                            }
                        }
                    }
                    break;

                case 10: //lost connection

                   // With a listener registered the error is only reported; without one, both
                   // links are dropped directly.
                   if(isSender) {
                       if (requestListener != null) {
                           requestListener.onError();
                       } else {

                           if (p2pNetworkInterface != null) {
                               p2pNetworkInterface.disconnect(null);
                           }

                           if (networkInterface != null) {
                               networkInterface.disconnect(null);
                           }
                       }
                   }else{
                       if (clientFileShareListener != null) {
                           clientFileShareListener.onError();
                       } else {

                           if (p2pNetworkInterface != null) {
                               p2pNetworkInterface.disconnect(null);
                           }

                           if (networkInterface != null) {
                               networkInterface.disconnect(null);
                           }

                       }
                   }
                    break;

                case 11:

                    // A confirmed connection stops the connect timeout. The first argument to
                    // onConnected is true on the receiving side, and the peer name comes from
                    // msg.obj or from clientName cached by connect.
                    if(connectionTimeOverTimer != null) {
                        connectionTimeOverTimer.cancel();
                        connectionTimeOverTimer = null;
                    }

                    if(commMode == 1) {
                        if(isSender){
                            if(networkConnectionListener != null){
                                networkConnectionListener.onConnected(false, clientName);
                            }
                        }else{
                            if (networkConnectionListener != null) {
                                networkConnectionListener.onConnected(true, (String) msg.obj);
                            }
                        }
                    }else if(commMode == 2){
                        if(isSender){
                            if(networkConnectionListener != null){
                                networkConnectionListener.onConnected(false, clientName);
                            }
                        }else{
                            if(networkConnectionListener != null){
                                networkConnectionListener.onConnected(true, (String) msg.obj);
                            }
                        }

                    }else if(commMode == 3 || commMode == 4) {

                        // An owning sender ignores the message when the host socket's peer address
                        // equals this device's own P2P address; otherwise the owner calls
                        // disableWAP before reporting, always with the name from msg.obj.
                        if(isOwner){
                            if(isSender) {
                                String myAddress = p2pNetworkInterface.getMyWifiAddress();
                                Log.e(TAG, "myAddress = " + myAddress + " ClientAddress = " + hostSocketAsync.getClienttIp());
                                if (myAddress != null && hostSocketAsync.getClienttIp() != null && myAddress.equalsIgnoreCase(hostSocketAsync.getClienttIp())) {
                                    break;
                                }
                            }

                            if(p2pNetworkInterface != null){
                                p2pNetworkInterface.disableWAP();
                            }

                            if(isSender){
                                if(networkConnectionListener != null){
                                    networkConnectionListener.onConnected(false, (String) msg.obj);
                                }
                            }else{
                                if (networkConnectionListener != null) {
                                    networkConnectionListener.onConnected(true, (String) msg.obj);
                                }
                            }
                        }else{
                            if(isSender){
                                if(networkConnectionListener != null){
                                    networkConnectionListener.onConnected(false, clientName);
                                }
                            }else{
                                if (networkConnectionListener != null) {
                                    networkConnectionListener.onConnected(true, clientName);
                                }
                            }
                        }

                    }


                    break;

                case 12:

                    String address = (String) msg.obj;

                    // Replies to the address in msg.obj with this device's model name.
                    DataRequest request = new DataRequest(address, port, handler);
                    request.sendOkWifi(Build.MODEL);

                    break;
                case 13:

                    String jsonInfo = (String) msg.obj;

                    try {
                        JSONObject json = new JSONObject(jsonInfo);

                        DeviceInformation wifiInfo = new DeviceInformation();
                        wifiInfo.nickname = json.getString("device");
                        wifiInfo.address = json.getString("address");

                        // Adds a reply only when no existing entry has the same address. For
                        // example, with [A at .5], a reply from .5 breaks out and is dropped,
                        // while a reply from .6 brings used to 1, equal to the size, and is
                        // appended.
                        if(deviceList.size() > 0){
                            int used = 0;
                            for(int i=0; i<deviceList.size(); i++){

                                DeviceInformation old = deviceList.get(i);
                                if(wifiInfo.address.equals(old.address)){
                                    Log.e(TAG, "SAME IP");
                                    break;
                                }else{
                                    used++;
                                    if(used == deviceList.size()){
                                        deviceList.add(wifiInfo);
                                    }
                                }
                            }
                        }else{
                            deviceList.add(wifiInfo);
                        }

                        if(isSender) {
                            if (deviceUpdateListener != null) {
                                deviceUpdateListener.onUpdateList(deviceList);
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The scan continues even when the reply could not be parsed, so one bad reply
                    // does not stop the chain.
                    Log.e(TAG, "continue scan");
                    searchWifiDevice();
                    break;
                case 14:
                    searchWifiDevice();

                    break;

                case 15: // connect time over

                    // Reports a connect time over as onFailure(1, 0) to the listener saved by
                    // connect.
                    if(wifiListener != null) {
                        wifiListener.onFailure(1, 0);
                    }
                    break;

                case 16:

                    // Resends an entire cancel to the peer recorded by the last cancelFile call;
                    // any other cancelMode does nothing.
                    if(cancelMode == 1){
                        if(fileSender != null){
                            fileSender.sendCancelFile(cancelMode, true);
                        }
                    }else if(cancelMode == 2){
                        if(fileReceiver != null){
                            fileReceiver.sendCancelFile(cancelMode, true);
                        }
                    }

                    break;

                case 17:

                    // Recreates the client helper on the current port; posted by discoveryService
                    // for the mode-2 receiver after Wi-Fi stabilizes.
                    if(clientSocketAsync != null) {
                        clientSocketAsync.socketClose();
                        clientSocketAsync = null;
                    }

                    clientSocketAsync = new ClientSocketAsync(port, handler);
                    clientSocketAsync.socketOpen();

                    break;

                case 18:

                    // Posted by stabilizeDiscovery 500 ms after it created the Wi-Fi interface.
                    networkInterface.stabileWifi();

                    break;

                case 19:

                    // Resends the stored info string: the sender resends the total file info, the
                    // receiver resends its response.
                    if(isSender){
                        if(fileInfo != null && fileSender != null){
                            fileSender.sendTotalFileInfo(fileInfo);
                        }
                    }else{
                        if(fileInfo != null && fileReceiver != null){
                            fileReceiver.sendResponseFileInfo(fileInfo);
                        }
                    }

                    break;
                case 20:
                    if(p2pNetworkInterface != null){
                        // Group creation results are only logged; a failure is not reported to any
                        // listener.
                        p2pNetworkInterface.createGroup(new ComListener() {
                            @Override
                            public void onSuccess(int mode) {
                                Log.e(TAG, "Group success");
                            }

                            @Override
                            public void onFailure(int mode, int reason) {
                                Log.e(TAG, "Group fail = "+reason);
                            }

                            @Override
                            public void onTimeOver(int mode) {

                            }
                        });
                    }

                    break;

                case 21:
                    if(networkInterface != null){
                        networkInterface.startScan();
                    }

                    break;
                case 22:

                    // Posted 500 ms after mode-1 discovery starts; skipped if a link has been
                    // accepted meanwhile.
                    if(!isConnected) {
                        p2pNetworkInterface.discoveryService(isSender);
                    }

                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Receives events from the P2P interface; every callback reads and updates the fields shared
     * with the handler and the public methods.
     */
    P2pNetworkInterfaceListener p2pInterfaceListener = new P2pNetworkInterfaceListener(){

        @Override
        public void onWifiP2pListUpdated(DeviceInformation v) {
            Log.e(TAG, "onWifiP2pListUpdated Nickname = "+v.nickname);
            // Adds P2P peers without checking for duplicates, in mode 1 or on the sending side.
            if(commMode == 1 || isSender){
                    deviceList.add(v);
                    if(deviceUpdateListener != null){
                        deviceUpdateListener.onUpdateList(deviceList);
                    }

            }
        }

        @Override
        public void onIsWifiEnabled(boolean state) {

            if(networkConnectionListener != null){
                networkConnectionListener.onIsWifiEnabled(state);
            }

        }

        @Override
        public void onIsWifiP2pEnabled(boolean state) {

            if(networkConnectionListener != null){
                networkConnectionListener.onIsWifiP2pEnabled(state);
            }

        }

        @Override
        public void onDeviceInfo(String name) {
            deviceName = name;

            if(networkConnectionListener != null){
                networkConnectionListener.onDeviceInfo(name);
            }

        }

        @Override
        public void onWifiP2pState(String state) {

            // Every reported state is stored, so later "CONNECTED" checks reflect the last one
            // reported.
            curState = state;
            Log.e(TAG, "onWifiP2pState state = "+state+" isNormalEnd = "+isNormalEnd+" clientSocketAsync = "+clientSocketAsync);
            if (state.equalsIgnoreCase("DISCONNECTED")){
                isFirst = false;
                isConnected = false;
                long progress;

                // Reports onCancel(true) only when the transfer did not end through a message and
                // progress is strictly between 0 and 100; for example, progress 0 or 100 reports
                // nothing.
                if(!isNormalEnd) {
                    if(isSender){
                        if(fileSender != null) {
                            progress = fileSender.getProgress();
                            Log.e(TAG, "host DISCONNECTED progress = "+progress);
                            if(progress > 0 && progress < 100){
                                if(requestListener != null){
                                    requestListener.onCancel(true);
                                }
                            }
                        }

                    }else{
                        if(clientSocketAsync != null) {
                            progress = clientSocketAsync.getProgress();
                            Log.e(TAG, "client DISCONNECTED progress = "+progress);
                            if(progress > 0 && progress < 100){
                                if(clientFileShareListener != null){
                                    clientFileShareListener.onCancel(true);
                                }
                            }
                        }

                    }

                }

                // Cleared after each disconnect so the next session starts unmarked; the transfer
                // helpers are then stopped and both sockets closed.
                isNormalEnd = false;

                if(fileSender != null) {
                    fileSender.setStopThread();
                }

                if(clientSocketAsync != null) {
                    clientSocketAsync.setCancelFile(true);
                    clientSocketAsync.socketClose();
                    clientSocketAsync = null;
                }

                if(hostSocketAsync != null) {
                    hostSocketAsync.socketClose();
                    hostSocketAsync = null;
                }

            }

            if(networkConnectionListener != null){
                networkConnectionListener.onWifiP2pState(state);
            }

        }

        // Decides, from the mode and the ownership, which socket this side opens once the link is
        // up, then cancels the connect timer (except after a mode-1 rejection).
        @Override
        public void onDeviceConnected(boolean owner) {
            isOwner = owner;
            switch(commMode) {
                case 1:

                    if (curState.equalsIgnoreCase("DISCONNECTED")) {
                        Log.e(TAG, "onDeviceConnected state disconnected");
                        isConnected = false;
                        break;
                    }

                    // Mode 1 expects the sender not to be group owner and the receiver to be
                    // owner; a mismatched link is cancelled through the listener, or dropped when
                    // there is none, and the early return keeps the timer running.
                    if(isSender && owner) {
                        if (requestListener != null) {
                            requestListener.onCancel(true);
                        } else {
                            isConnected = false;
                            p2pNetworkInterface.disconnect(null);
                        }
                        return;
                    }else if(!isSender && !owner){
                        if (clientFileShareListener != null) {
                            clientFileShareListener.onCancel(true);
                        } else {
                            isConnected = false;
                            p2pNetworkInterface.disconnect(null);
                        }
                        return;

                    }else{

                        isConnected = true;


                        // isFirst keeps repeated callbacks from opening a second socket on the
                        // same connection; the owner opens the client helper and the other side
                        // opens the host helper.
                        if (!isFirst) {
                            isFirst = true;
                            if(p2pNetworkInterface != null){
                                p2pNetworkInterface.stopPeersDiscovery();
                            }
                            if (owner) {  //group owner

                                clientSocketAsync = new ClientSocketAsync(port, handler);
                                clientSocketAsync.socketOpen();

                            } else {

                                hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                                hostSocketAsync.socketOpen();
                            }
                        }
                    }
                    break;
                case 2:

                    break;
                case 3:
                case 4:


                    if (owner) {

                        if (!isFirst) {
                            isFirst = true;
                            if (isSender) {

                                hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                                hostSocketAsync.socketOpen();

                            } else {

                                clientSocketAsync = new ClientSocketAsync(port, handler);
                                clientSocketAsync.socketOpen();
                            }
                        }

                    } else {
                        // A non-owner opens its socket only if it started the link through
                        // connect; isWifiConnect is then cleared in every case.
                        if (isWifiConnect) {
                            if (isSender) {

                                hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                                hostSocketAsync.socketOpen();

                            } else {

                                clientSocketAsync = new ClientSocketAsync(port, handler);
                                clientSocketAsync.socketOpen();
                            }
                        }
                    }

                    isWifiConnect = false;


                    break;
                default :
                    break;
            }

            if(connectionTimeOverTimer != null) {
                connectionTimeOverTimer.cancel();
                connectionTimeOverTimer = null;
            }
        }

        @Override
        public void onDeviceDisconnectd() {

            // Resetting isFirst lets the next connection open sockets again.
            isFirst = false;

            if(clientSocketAsync != null) {
                clientSocketAsync.socketClose();
                clientSocketAsync = null;
            }
            if(hostSocketAsync != null) {
                hostSocketAsync.socketClose();
                hostSocketAsync = null;
            }

            if(networkConnectionListener != null){
                networkConnectionListener.onDisconnected();
            }

        }

        @Override
        public void onDiscoveryFailure(int reason) {

            // Reason 3 is reported to the discovery listener; any other reason restarts service
            // discovery at once.
            if(reason == 3){
                if(deviceUpdateListener != null){
                    deviceUpdateListener.onDiscoveryFailure(reason);
                }
            }else {
                if (p2pNetworkInterface != null) {
                    p2pNetworkInterface.discoveryService(isSender);
                }
            }

        }

        @Override
        public void onP2pGroupPassword(String pwd, String netName) {

            if(networkConnectionListener != null){
                networkConnectionListener.onWifiPassword(pwd, netName);
            }

        }

        @Override
        public void onWifiStabilized() {

            isStablizing = false;
            if(deviceUpdateListener != null) {
                deviceUpdateListener.onWifiStabilized();
            }
        }

    };

    /**
     * Receives events from the Wi-Fi interface; its onDeviceConnected repeats the P2P listener's
     * mode-3/4 socket logic.
     */
    NetworkInterfaceListener interfaceListener = new NetworkInterfaceListener(){

        @Override
        public void onWifiListUpdated(ArrayList<DeviceInformation> list) {
            // In modes 3 and 4 the scan result replaces the list; after this, deviceList refers to
            // the list object the interface passed in.
            if(commMode == 3 || commMode == 4){
                deviceList.clear();
                deviceList = list;
                if(deviceUpdateListener != null){
                    deviceUpdateListener.onUpdateList(deviceList);
                }
            }
        }

        @Override
        public void onIsWifiEnabled(boolean state) {
            if(networkConnectionListener != null){
                networkConnectionListener.onIsWifiEnabled(state);
            }
        }

        @Override
        public void onDeviceConnected(boolean owner) {
            isOwner = owner;
            switch(commMode) {
                case 3:
                case 4:

                    if (owner) {

                        if (!isFirst) {
                            isFirst = true;
                            if (isSender) {

                                hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                                hostSocketAsync.socketOpen();

                            } else {

                                clientSocketAsync = new ClientSocketAsync(port, handler);
                                clientSocketAsync.socketOpen();
                            }
                        }

                    } else {
                        if (isWifiConnect) {
                            if (isSender) {

                                hostSocketAsync = new HostSocketAsync(port, handler, context, requestListener);
                                hostSocketAsync.socketOpen();

                            } else {

                                clientSocketAsync = new ClientSocketAsync(port, handler);
                                clientSocketAsync.socketOpen();
                            }
                        }
                    }

                    isWifiConnect = false;


                    break;
                default :
                    break;
            }

            if(connectionTimeOverTimer != null) {
                connectionTimeOverTimer.cancel();
                connectionTimeOverTimer = null;
            }

        }

        @Override
        public void onWifiAuthError() {

            // Clearing the flag keeps a later connection event from opening sockets for this
            // failed attempt.
            isWifiConnect = false;
            if(networkConnectionListener != null){
                networkConnectionListener.onWifiAuthenticationError();
            }
        }

        @Override
        public void onWifiStabilized() {
            isStablizing = false;
            // Only the mode-2 receiver records stabilization, which discoveryService then uses to
            // reopen its client socket.
            if(commMode == 2 && !isSender){
                isStablized = true;
            }

            if(deviceUpdateListener != null) {
                deviceUpdateListener.onWifiStabilized();
            }
        }

        @Override
        public void onNetworkState(String state) {
            Log.d(TAG, "onNetworkState state = "+state+" isNormalEnd = "+isNormalEnd);

            if(state.equalsIgnoreCase("DISCONNECTED")) {

                // Same rule as onWifiP2pState, but here the active helper is also stopped or
                // flagged as cancelled after the listener is told.
                if(!isNormalEnd) {
                    long progress;
                    if(isSender){
                        if(fileSender != null) {
                            progress = fileSender.getProgress();
                            Log.e(TAG, "host DISCONNECTED progress = "+progress);
                            if(progress > 0 && progress < 100){
                                if(requestListener != null){
                                    requestListener.onCancel(true);
                                }

                                fileSender.setStopThread();
                            }
                        }

                    }else{
                        if(clientSocketAsync != null) {
                            progress = clientSocketAsync.getProgress();
                            Log.e(TAG, "client DISCONNECTED progress = "+progress);
                            if(progress > 0 && progress < 100){
                                if(clientFileShareListener != null){
                                    clientFileShareListener.onCancel(true);
                                }

                                clientSocketAsync.setCancelFile(true);
                            }
                        }
                    }


                }
            }

            // Reset on every reported state, not only on "DISCONNECTED".
            isNormalEnd = false;

        }
    };

}
