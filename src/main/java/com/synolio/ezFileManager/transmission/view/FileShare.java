/*
 * Runs one file-sharing session screen for the sending or the receiving side, registering itself
 * and its inner callbacks as listeners on the CommunicationService singleton. A sender sends a
 * JSON list of the selected files in onViewCreated and, on the peer's reply, starts sendFile with
 * only the entries inside its selection. A receiver parses the offered list and walks it in
 * askFileName, sometimes through a dialog, before sending its response. Progress goes to
 * IncludeTransFileStateView, and end, error and cancel callbacks disconnect and clear the Wi-Fi
 * service. The flags isStart, onEnd, isCancel, isRepeat and repeatMode are shared by these
 * callbacks.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.synolio.comm.CommManager.FileTransUtils;
import com.synolio.comm.DataManager.FileInformation;
import com.synolio.comm.DataManager.FileSharingInformation;
import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.comm.ServiceManager.listeners.ClientFileShareListener;
import com.synolio.comm.ServiceManager.listeners.ComListener;
import com.synolio.comm.ServiceManager.listeners.RequestListener;
import com.synolio.comm.ServiceManager.listeners.WifiConnectionListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectConnectionListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectToWifiConnectionListener;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.view.FileActivity;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check for fragments with a non-default constructor, since all configuration
 * of this fragment comes through the constructor below.
 */
@SuppressLint("ValidFragment")
public class FileShare extends AbsFragment implements View.OnClickListener, WifiDirectConnectionListener, WifiDirectToWifiConnectionListener, WifiConnectionListener {
    /**
     * Peer name, shown as the receiver when sending and as the sender when receiving (see
     * setTextString in onCreateView).
     */
    private final String p2pName;
    /**
     * Picks the connection listener registered in onCreateView: 1 registers the direct listener, 2
     * the Wi-Fi listener, and 3 and 4 both the direct-to-Wi-Fi listener; any other value registers
     * none.
     */
    private final int conType;
    /**
     * Selects the callback that gets registered, the code passed to cancelFile (1 for sender, 2
     * for receiver) and what btnEnd does.
     */
    private final boolean isSender;

    private AbsActivity activity;

    private ComCallBack comCallback;
    private FileSendCallBack sendCallback;
    private FileReceiverCallBack receiveCallback;

    /**
     * On the sender side this must be set through setSelectFileList before onViewCreated, which
     * iterates it; isSelectedPath also checks requested paths against it.
     */
    private ArrayList<FileSharingInformation> selectFileList;
    private IncludeTransFileStateView includeFileTransView;

    /**
     * Makes sure the file list is sent only once, even if the view is created again.
     */
    private boolean isStart = false;
    /**
     * Set by onEndEvent; after it, btnEnd stops cancelling and instead closes the screen or opens
     * the download folder.
     */
    private boolean onEnd = false;
    /**
     * True when this side pressed btnEnd to cancel, so onCancel can pick which toast message to
     * show.
     */
    private boolean isCancel = false;

    /**
     * Choice remembered when the user ticks the dialog's checkbox: 0 sets mode 0, 1 sets mode 1
     * with a resume offset, and 2 drops the file from the list.
     */
    private int repeatMode;
    /**
     * When true, askFileName applies repeatMode to each later existing file without showing the
     * dialog again.
     */
    private boolean isRepeat;
    /**
     * Receiver-side paths collected through SDMemory.allFilePathList while files are accepted;
     * they are passed to the media scan in onEndEvent.
     */
    private ArrayList<String> pathList = new ArrayList<String>();

    public FileShare(AbsActivity activity, boolean isSender, int conType, String p2pName) {
        this.activity = activity;
        this.isSender = isSender;
        this.conType = conType;
        this.p2pName = p2pName;
        Log.i(tag, "construct : " + isSender + ", " + conType + " , " + p2pName);
    }

    public void setSelectFileList(ArrayList<FileSharingInformation> selectFileList) {
        this.selectFileList = selectFileList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks are created here so they exist before onCreateView registers them with the
        // service.
        comCallback = new ComCallBack();
        receiveCallback = new FileReceiverCallBack();
        sendCallback = new FileSendCallBack();
        // Only the helper is created here; its widgets are bound later, in onCreateView.
        includeFileTransView = new IncludeTransFileStateView(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_share, container, false);

        // Only one side's transfer callback is registered: the sender gets request and response
        // events, the receiver gets the offered file list.
        if (isSender) {
            CommunicationService.getInstance().setRequestListener(sendCallback);
        } else {
            CommunicationService.getInstance().setClientFileShareListener(receiveCallback);
        }


        switch (conType) {
            case 1:
                CommunicationService.getInstance().setDirectConnectionListener(this);
                break;

            case 2:
                CommunicationService.getInstance().setWifiConnectionListener(this);
                break;
            case 3:
                CommunicationService.getInstance().setDirectToWifiConnectionListener(this);
                break;
            case 4:
                CommunicationService.getInstance().setDirectToWifiConnectionListener(this);
                break;
        }

        // Binds the widgets; setTextString and setOnClickListener below use them and must come
        // after this call.
        includeFileTransView.onCreateView(view);

        if (isSender) {
            includeFileTransView.setTextString(CommunicationService.getInstance().getDeviceName(), p2pName);
        } else {
            includeFileTransView.setTextString(p2pName, CommunicationService.getInstance().getDeviceName());
        }
        includeFileTransView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sender only: sums the selected files and sends their description as JSON so the peer can
        // reply through onResponseInfo.
        if (isStart == false && isSender) {
            isStart = true;

            ArrayList<File> fileList = new ArrayList<File>();
            for (FileSharingInformation item : selectFileList) {
                File file = new File(item.path);
                fileList.add(file);
            }
            // The total from fileListCount is encoded into the JSON together with the file list.
            long count = FileTransUtils.fileListCount(fileList);

            try {
                String json = FileTransUtils.fileListToJsonString(fileList, count);
                CommunicationService.getInstance().sendFileInfo(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters every listener set in onCreateView so the service stops calling into this
        // destroyed view, then disconnects with no callback.
        if (CommunicationService.getInstance() != null) {
            CommunicationService.getInstance().setDirectConnectionListener(null);
            CommunicationService.getInstance().setWifiConnectionListener(null);
            CommunicationService.getInstance().setDirectToWifiConnectionListener(null);
            if (isSender) {
                CommunicationService.getInstance().setRequestListener(null);
            } else {
                CommunicationService.getInstance().setClientFileShareListener(null);
            }
            CommunicationService.getInstance().disconnect(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Before the end, btnEnd cancels the whole transfer (second argument true). After the
            // end, a sender just finishes, while a receiver first opens FileActivity on the
            // Download folder.
            case R.id.btnEnd:
                if (isSender && onEnd == false) {
                    CommunicationService.getInstance().cancelFile(1, true);
                    isCancel = true;
                } else if (!isSender && onEnd == false) {
                    CommunicationService.getInstance().cancelFile(2, true);
                    isCancel = true;
                } else if (isSender && onEnd == true) {
                    activity.finish();
                } else if (!isSender && onEnd == true) {
                    Intent fileIntent = new Intent(activity, FileActivity.class);
                    fileIntent.putExtra("action_file", "req_path_view");
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
                    fileIntent.putExtra("path", path);
                    // SINGLE_TOP reuses a FileActivity already at the top of the stack instead of
                    // starting another one.
                    fileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(fileIntent);
                    activity.finish();
                }
                break;
            // Per-row button from the list adapter, attached only to rows in progress. It cancels
            // only the current file (second argument false), using code 1 for sender and 2 for
            // receiver.
            case R.id.btnTransReq:
                if (isSender) {
                    CommunicationService.getInstance().cancelFile(1, false);
                } else {
                    CommunicationService.getInstance().cancelFile(2, false);
                }
                break;
        }
    }

    @Override
    public void onWifiP2pState(String status) {
        Log.i(tag, "onWifiP2pState " + status);
        // Each status is only logged; no branch changes state.
        if (status.equalsIgnoreCase("DISCONNECTED")) {

        } else if (status.equalsIgnoreCase("FAILED")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            }
        } else if (status.equalsIgnoreCase("CONNECTED")) {

        }
    }

    @Override
    public void onDeviceInfo(String myDeviceName) {

    }

    @Override
    public void onConnected(boolean isClient, String clientName) {
        Log.i(tag, "onConnected");
    }

    @Override
    public void onWifiPassword(String password, String netName) {
        Log.i(tag, "onWifiPassword " + netName);
    }

    @Override
    public void onWifiAuthenticationError() {
        Log.i(tag, "onWifiAuthenticationError");
    }

    /**
     * The parameter shadows the field: FileSendCallBack passes true and FileReceiverCallBack
     * passes false.
     */
    public void onEndEvent(boolean isSender) {
        onEnd = true;
// 파일 송신 전송이 끝난 후 
        includeFileTransView.onCompleted();

        // 연결을 끊고 Wi-Fi 서비스를 정리한다.
        CommunicationService.getInstance().disconnect(comCallback);
        CommunicationService.getInstance().clearWifiService();
        if (!isSender) {
            // Prunes paths that no longer exist. After a removal, i-- rechecks index i, where the
            // next element has moved: for [a, b] with a missing, a is removed, i goes to -1 and
            // then 0, and b is checked.
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                if (!file.exists()) {
                    pathList.remove(i);
                    i--;
                }
            }
            ServiceManager.getInstance().addMediaScan(pathList);
        }

        // Relabels btnEnd to show completion; the click then follows the onEnd == true branches in
        // onClick.
        if (includeFileTransView != null) {
            includeFileTransView.getBtnEnd().setText(getString(R.string.fileshare_complete));
        }
    }

    // 수신할 파일마다 저장 방식을 정하고, 모두 정해지면 응답을 보낸다.
    private void askFileName(final ArrayList<FileSharingInformation> fileList, final int reqIndex) {
        // Recursive walk: each call settles the entry at reqIndex. When a dialog is shown, the
        // walk resumes from the dialog callback, so it may span several UI events. It ends once
        // reqIndex equals the list size.
        if (fileList.size() == reqIndex) { // 파일 요청이 끝나서
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list may be built off the UI thread, so the adapter is installed through
                    // runOnUiThread.
                    includeFileTransView.setArrayList(fileList);
                }
            });

            // Every offered file was dropped, so the whole receive is cancelled instead of sending
            // an empty response.
            if (fileList.size() == 0) {
                CommunicationService.getInstance().cancelFile(2, true);
                isCancel = true;
            } else {
                // Builds the response the sender reads in onResponseInfo. totalSize sums the size
                // strings, so sizes "1024" and "2048" give 3072.
                JSONArray jArray = new JSONArray();
                long totalSize = 0;
                try {
                    for (int i = 0; i < fileList.size(); i++) {
                        JSONObject jobj = new JSONObject();

                        FileSharingInformation item = fileList.get(i);
                        jobj.put("name", item.name);
                        jobj.put("mode", item.mode);
                        jobj.put("directoryName", item.directoryName);
                        jobj.put("fullPath", item.hostFullPath);
                        jobj.put("size", item.fileSize);

                        // Only mode 1 carries an offset, and the sender reads offset only when
                        // mode is 1.
                        if (item.mode == 1)
                            jobj.put("offset", item.offset);

                        totalSize = totalSize + Long.parseLong(item.fileSize);
                        jArray.put(jobj);
                    }
                    CommunicationService.getInstance().sendResponseInfo(jArray.toString(), fileList.size(), totalSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            final FileSharingInformation fileShare = fileList.get(reqIndex);
            final File file = new File(fileShare.path);

            // A file with this name exists locally and no remembered choice applies, so the user
            // is asked.
            if (file.exists() && isRepeat == false) {
                ReqDownloadCheckDialog askFileNameDialog = new ReqDownloadCheckDialog(activity, 0);
                askFileNameDialog.setContentText(fileShare.name);
                askFileNameDialog.showDialog();
                askFileNameDialog.setOnDialogListener(new ReqDownloadCheckDialog.OnDialogListener() {

                    @Override
                    public void onDialogOverlap(boolean isSelect) {
                        // isSelect is the dialog's apply-to-all flag; when true, later existing
                        // files reuse repeatMode without a dialog.
                        isRepeat = isSelect;
                        repeatMode = 0;

                        fileShare.mode = 0;
                        askFileName(fileList, reqIndex + 1);
                        SDMemory.allFilePathList(pathList, file);
                    }

                    @Override
                    public void onDialogContinue(boolean isSelect) {
                        isRepeat = isSelect;
                        repeatMode = 1;

                        fileShare.mode = 1;
                        // Resume point is the local file's current length, so a 4096-byte partial
                        // file resumes at offset 4096.
                        fileShare.offset = file.length();
                        askFileName(fileList, reqIndex + 1);
                        SDMemory.allFilePathList(pathList, file);
                    }

                    @Override
                    public void onDialogCancel(boolean isSelect) {
                        isRepeat = isSelect;
                        repeatMode = 2;
                        // After the removal the next entry moves into reqIndex, so recursion
                        // continues with the same index.
                        fileList.remove(reqIndex);
                        askFileName(fileList, reqIndex);
                    }
                });
            } else if (file.exists() && isRepeat == true) {
                // A remembered choice is applied silently, with the same effect as the matching
                // dialog branch.
                fileShare.mode = repeatMode;
                if (repeatMode == 0) {
                    askFileName(fileList, reqIndex + 1);
                    SDMemory.allFilePathList(pathList, file);
                } else if (repeatMode == 1) {
                    fileShare.offset = file.length();
                    askFileName(fileList, reqIndex + 1);
                    SDMemory.allFilePathList(pathList, file);
                } else if (repeatMode == 2) {
                    fileList.remove(reqIndex);
                    askFileName(fileList, reqIndex);
                }
            } else {
                // No local file exists, so it is received from the start with mode 0.
                fileShare.mode = 0;
                askFileName(fileList, reqIndex + 1);
                SDMemory.allFilePathList(pathList, file);
            }
        }
    }

    /**
     * Receiver-side listener: turns the sender's offer into askFileName, relays progress to the
     * view and closes the session on end, error or whole cancel.
     */
    private class FileReceiverCallBack implements ClientFileShareListener {
        private String tag = FileReceiverCallBack.class.getSimpleName();

        @Override
        public void onStart(String result) {
            Log.d(tag, "onStart " + result);
            try {
                // The offer is parsed into FileSharingInformation entries whose path is the local
                // target checked by askFileName.
                ArrayList<FileSharingInformation> fileList = FileTransUtils.responseFileListJson(result);

                askFileName(fileList, 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgress(int count, int totalProgress, String fileName, int fileProgress, float speed, int procTime, int remainTime, long totalSize, long procSize) {
            includeFileTransView.onProgress(count, totalProgress, fileName, fileProgress, speed, procTime, remainTime, totalSize, procSize);
        }

        @Override
        public void onReceiveFile(ArrayList<File> fileList) {
            Log.v(tag, "onReceiveFile");
        }

        @Override
        public void onError() {
            Log.v(tag, "onError");
            Toast.makeText(activity, activity.getString(R.string.fileshare_fail_to_receive), 3000).show();
            CommunicationService.getInstance().disconnect(comCallback);
            CommunicationService.getInstance().clearWifiService();
            activity.finish();
        }

        @Override
        public void onEnd(boolean isReceive) {
            Log.v(tag, "onEnd");
            onEndEvent(false);
        }

        @Override
        public void onCancel(boolean isWholeFile) {
            Log.v(tag, "onCancel " + isWholeFile);
            // Only a whole-transfer cancel closes the screen; single-file cancels leave the
            // session running and show up in each row's history state.
            if (isWholeFile) {
                // 전송 또는 수신이 취소되면 바로 화면을 종료한다.
                if (isCancel) {
                    Toast.makeText(activity, activity.getString(R.string.fileshare_transfer_cancel), 3000).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.fileshare_receive_cancel), 3000).show();
                }
                CommunicationService.getInstance().disconnect(comCallback);
                CommunicationService.getInstance().clearWifiService();
                activity.finish();
            }
        }
    }

    /**
     * Sender-side listener: gets the receiver's accepted list, starts sending and relays progress
     * and end, error and cancel events.
     */
    private class FileSendCallBack implements RequestListener {
        private String tag = FileSendCallBack.class.getSimpleName();

        @Override
        public void onStart(int totalFilesCount, long totalFilesSize) {
            Log.v(tag, "onStart" + totalFilesCount + ", " + totalFilesSize);
        }

        @Override
        public void onProgress(int count, int totalProgress, String fileName, int fileProgress, float speed, int procTime, int remainTime, long totalSize, long sendSize) {
            includeFileTransView.onProgress(count, totalProgress, fileName, fileProgress, speed, procTime, remainTime, totalSize, sendSize);
        }

        @Override
        public void onResponseInfo(String result) {
            Log.v(tag, "onResponseInfo " + result);
            try {
                // Each entry carries name, mode, directoryName, fullPath and size, plus offset
                // when mode is 1, as written by askFileName on the receiver.
                JSONArray jsonArray = new JSONArray(result);

                ArrayList<FileInformation> fileList = new ArrayList<FileInformation>();
                ArrayList<FileSharingInformation> fileShareList = new ArrayList<FileSharingInformation>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);

                    File requested = new File(jobj.getString("fullPath"));
                    // Entries whose fullPath is not a selected file or inside a selected folder
                    // are dropped, so only the user's selection is sent.
                    if (!isSelectedPath(requested)) {
                        Log.w(tag, "onResponseInfo skip " + requested.getPath());
                        continue;
                    }

                    FileInformation item = new FileInformation();
                    FileSharingInformation share = new FileSharingInformation();
                    share.fileSize = jobj.getString("size");
                    share.name = item.fileName = jobj.getString("name");
                    share.directoryName = item.directory = jobj.getString("directoryName");
                    share.mode = item.mode = jobj.getInt("mode");
                    // The two parallel lists share the same fields: FileInformation drives
                    // sendFile and FileSharingInformation drives the list display.
                    item.file = requested;
                    share.path = item.file.getAbsolutePath();
                    if (item.mode == 1) {
                        share.offset = item.offset = jobj.getLong("offset");
                    }

                    fileList.add(item);
                    fileShareList.add(share);
                }

                // The display list is installed before sending starts, so progress updates have an
                // adapter to refresh.
                includeFileTransView.setArrayList(fileShareList);
                CommunicationService.getInstance().sendFile(fileList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEnd(boolean isSend) {
            Log.v(tag, "onEnd");
            onEndEvent(true);
        }

        // 요청된 경로가 선택한 파일이거나 선택한 폴더 안에 있는지 확인한다.
        private boolean isSelectedPath(File file) {
            // Compares canonical paths, so "..", "." and symbolic links are resolved before
            // matching. An IOException, or no selection, gives false.
            if (selectFileList == null) {
                return false;
            }
            try {
                String target = file.getCanonicalPath();
                for (FileSharingInformation selected : selectFileList) {
                    String base = new File(selected.path).getCanonicalPath();
                    // Matching on base plus a separator keeps a selection of /a/b from accepting
                    // /a/bc/x, while /a/b/c still matches. A base that already ends in a
                    // separator, such as the root, is used as it is.
                    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                    if (target.equals(base) || target.startsWith(prefix)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onError() {
            Log.v(tag, "onError");
            Toast.makeText(activity, activity.getString(R.string.fileshare_fail_to_transfer), 3000).show();
            CommunicationService.getInstance().disconnect(comCallback);
            CommunicationService.getInstance().clearWifiService();
            activity.finish();
        }

        @Override
        public void onCancel(boolean isWholeFile) {
            Log.v(tag, "onCancel " + isWholeFile);
            if (isWholeFile) {
                // 전송 또는 수신이 취소되면 바로 화면을 종료한다.
                if (isCancel) {
                    Toast.makeText(activity, activity.getString(R.string.fileshare_transfer_cancel), 3000).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.fileshare_receive_cancel), 3000).show();
                }
                CommunicationService.getInstance().disconnect(comCallback);
                CommunicationService.getInstance().clearWifiService();
                activity.finish();
            }
        }
    }

    /**
     * Passed to disconnect; each result is only logged and no command type gets special handling.
     */
    private class ComCallBack implements ComListener {
        @Override
        public void onSuccess(int commandType) {
            Log.i(tag, "onSuccess " + commandType);

            switch (commandType) {

            }
        }

        @Override
        public void onFailure(int commandType, int state) {
            Log.i(tag, "onFailure " + commandType + ", " + state);

            switch (commandType) {

            }
        }

        @Override
        public void onTimeOver(int commandType) {
            Log.i(tag, "onTimeOver " + commandType);
            switch (commandType) {

            }
        }
    }
}
