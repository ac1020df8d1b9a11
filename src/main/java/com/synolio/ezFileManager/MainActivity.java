/*
 * Routes the app's launch intent to one of several screens once the background ServiceManager
 * reports that it is running. onCreate registers this activity as a listener and starts the
 * service, and the onStartService callback then routes the launching intent, guarded by isStart so
 * this happens at most once per instance. onNewIntentAction picks a target by checking, in order,
 * an existing CommunicationService instance, the intent's data URI, the ACTION extra, and finally
 * a default file browser. It launches that target at once or after a short intro screen, then
 * finishes this activity.
 */
package com.synolio.ezFileManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.explorer.view.FileActivity;
import com.synolio.ezFileManager.ftp.view.FtpActivity;
import com.synolio.ezFileManager.receiver.BatteryMonitor;
import com.synolio.ezFileManager.receiver.MountMonitor;
import com.synolio.ezFileManager.receiver.NetworkMonitor;
import com.synolio.ezFileManager.torrent.view.TorrentActivity;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;

import java.io.File;

public class MainActivity extends AbsActivity implements ServiceManager.OnServiceManagerListenr {

    /**
     * Extra key whose value is compared case-insensitively with the three action constants below.
     */
    public static final String ACTION="main_action";
    public static final String ACTION_TORRENT ="torrent_start";
    public static final String ACTION_FTP ="ftp_select";
    public static final String ACTION_PATH_VIEW = "action_path_select";

    @Override
    public int getMainContainer() {
        return 0;
    }

    @Override
    public void onBetterMonitorListener(BatteryMonitor.BATTERY_STATE statue, String message, int level) {

    }

    /**
     * False after onCreate and set true on the first onStartService, so a repeated start callback
     * does not route the intent again.
     */
    private boolean isStart;

    @Override
    public void onNetworkChange(NetworkMonitor.NET_STATE netType, boolean isWeakAP) {

    }

    @Override
    public void onMountChange(MountMonitor.MOUNT_STATE statue) {

    }

    /**
     * Target picked by onNewIntentAction; kept as a field so the delayed Runnable can read it, and
     * left null when no branch picks a target.
     */
    private Intent startIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isStart = false;
        // Registration comes before starting the service so the listener is in place when the
        // service reports it has started.
        ServiceManager.addOnServiceManagerListenr(this);

        Intent intent = new Intent(this, ServiceManager.class);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops service callbacks from reaching this activity after it is destroyed.
        ServiceManager.removeOnServiceManagerListenr(this);
    }

    @Override
    public synchronized void onStartService() {
        if(!isStart){
            isStart = true;
            onNewIntentAction(getIntent());
        }
    }

    @Override
    public void onNewIntentAction(Intent intent) {
        // By default the intro layout is shown and the launch waits 100 ms; only the path-view
        // action sets this to 0 for an immediate launch.
        int waitMiliSec = 100;

        Log.v(tag, "Intent > "+intent);
        Log.v(tag, "data > "+intent.getData());

        // Leaving this block early skips choosing a target and goes straight to the launch check below.
        selectIntent:
        if(CommunicationService.getInstance()!=null){
            // A live CommunicationService takes priority over any data or extras the intent
            // carries.
            Intent it = new Intent(this, Wd2WifiSendActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startIntent = it;
        }else if(intent.getData()!=null){
            String url = intent.getData().toString();

            // Magnet and http URLs are handled the same way: TorrentActivity gets the
            // "torrent_add_magnet" action with the whole URL under "magnet".
            if(url.startsWith("magnet")){
                Intent it = new Intent(this, TorrentActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("torrent_action", "torrent_add_magnet");
                it.putExtra("magnet", url);

                startIntent = it;
            }else if(url.startsWith("http://")) {
                Intent it = new Intent(this, TorrentActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("torrent_action", "torrent_add_magnet");
                it.putExtra("magnet", url);

                startIntent = it;
            }else{
                // Any other URI is treated as a file path, and only a ".torrent" extension,
                // matched in any case, selects a target.
                Uri uri = intent.getData();
                Log.v(tag, "data path > "+uri.getPath());
                try{
                    File file = new File(uri.getPath());
                    if(FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("torrent")){
                        Intent it = new Intent(this, TorrentActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        it.putExtra("torrent_action", "torrent_add_path");
                        it.putExtra("torrent_path", uri.getPath());

                        startIntent = it;
                    }
                }catch(Exception e){
                    // If reading the path fails, a toast is shown and the activity finishes, but
                    // control still reaches the launch check below.
                    Toast.makeText(this, getString(R.string.torrent_toast_not_supported), 5000).show();
                    finish();
                }
            }
        }else if(intent.getStringExtra(MainActivity.ACTION)!=null){
            String action = intent.getStringExtra(MainActivity.ACTION);

            if(action.equalsIgnoreCase(ACTION_TORRENT)){
                Intent it = new Intent(this, TorrentActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startIntent = it;
            }else if(action.equalsIgnoreCase(ACTION_FTP)){
                Intent it = new Intent(this, FtpActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startIntent = it;
            }else if(action.equalsIgnoreCase(ACTION_PATH_VIEW)){
                waitMiliSec = 0;

                // A missing event type is treated as plain EXPLORER.
                if(FileService.getInstance().getFileEventType()==null){
                    FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
                }

                // EXPLORER goes straight on to open the path, and the selection modes are first
                // reset to EXPLORER. Running zip, unzip, copy, move or delete operations, and any
                // other type, only show a toast and leave the labelled block, so no new target is
                // set in this call.
                switch(FileService.getInstance().getFileEventType()) {
                    case EXPLORER:
                        break;
                    case MULTI_CHOICE:
                    case EXPLORER_SELECT_DIR_COPY:
                    case EXPLORER_SELECT_DIR_MOVE:
                        FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
                        break;
                    case START_ZIP:
                        Toast.makeText(this, "-\uc555\ucd95\uc911\uc785\ub2c8\ub2e4.", 3000).show();
                        break selectIntent;
                    case START_UNZIP:
                        Toast.makeText(this, "-\uc555\ucd95\ud574\uc9c0\uc911\uc785\ub2c8\ub2e4.", 3000).show();
                        break selectIntent;
                    case START_COPY:
                        Toast.makeText(this, getString(R.string.copy_progress), 3000).show();
                        break selectIntent;
                    case START_MOVE:
                        Toast.makeText(this, getString(R.string.move_progress), 3000).show();
                        break selectIntent;
                    case START_DEL:
                        Toast.makeText(this, getString(R.string.del_progress), 3000).show();
                        break selectIntent;
                    default:
                        break selectIntent;
                }

                Intent it = new Intent(this, FileActivity.class);
                it.putExtra("action_file", "req_path_view");
                // The incoming "path" extra is passed through unchanged, even when it is absent.
                it.putExtra("path", intent.getStringExtra("path"));
                // Brings an existing FileActivity to the front rather than stacking a new one.
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntent = it;
            }
        }else{
            // With no service, data or ACTION extra, the file browser opens by default.
            Intent it = new Intent(this, FileActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startIntent = it;
        }

        // For example, the torrent action keeps waitMiliSec at 100, so the intro layout shows and
        // the start and finish run 100 ms later. A path view sets it to 0, so the start and finish
        // happen at once without the intro.
        if(startIntent!=null){
            if(waitMiliSec==0){
                startActivity(startIntent);
                finish();
            }else{
                setContentView(R.layout.activity_intro);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(startIntent);
                        finish();
                    }
                }, waitMiliSec);
            }
        }else{
            // Nothing was selected, so this activity just closes.
            finish();
        }
    }

}
