/*
 * Shows transfer progress on the share screen: sender and receiver names, the overall progress
 * bar, time and speed texts, and a row per file. onProgress stores the latest values and posts
 * this Runnable to a Handler, whose run updates the widgets and refreshes the list; onCompleted
 * only posts a refresh. onCreateView must bind the widgets first, and setArrayList must install
 * the adapter before run is posted, since run calls notifyDataSetChanged on it. Each row's state
 * comes from CommunicationService history state.
 */
package com.synolio.ezFileManager.transmission.view;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolio.comm.DataManager.FileSharingInformation;
import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;

import java.util.ArrayList;

// 송신/수신 콜백의 onProgress 정보를 받아 전체 진행률과 파일별 진행률을 화면에 표시한다.
// 화면 갱신은 핸들러에 post 하여 처리한다.

public class IncludeTransFileStateView implements Runnable {
    /**
     * A Handler built with no Looper argument posts to the thread that creates it, here the
     * fragment's onCreate on the UI thread, so run updates widgets even when onProgress comes from
     * another thread.
     */
    private Handler handler = new Handler();

    private int count;
    private int totalProgress;
    private String fileName;
    private int fileProgress;
    private float speed;
    private int progressTime;
    private int remainTime;
    /**
     * Stored in megabytes: onProgress divides bytes by 1024 twice, so 5242880 bytes become 5.0.
     */
    private float totalSize;
    private float progSize;

    private TextView tvSender;
    private TextView tvReceiver;
    private TextView tvProgress;
    private TextView tvProgressTm;
    private ProgressBar pbTotal;
    private ListView lvTrans;
    private Button btnEnd;

    private ArrayList<FileSharingInformation> fileList;

    private AbsActivity activity;
    private InnerAdapter adapter;

    /**
     * Kept so each in-progress row can attach the same click handler to its btnTransReq that
     * btnEnd uses.
     */
    private View.OnClickListener listener;

    public IncludeTransFileStateView(AbsActivity activity) {
        this.activity = activity;
    }

    public void onCreateView(View contentView) {
        tvSender = (TextView) contentView.findViewById(R.id.tvSender);
        tvProgress = (TextView) contentView.findViewById(R.id.tvProgress);
        tvReceiver = (TextView) contentView.findViewById(R.id.tvReceiver);
        tvProgressTm = (TextView) contentView.findViewById(R.id.tvProgressTm);
        pbTotal = (ProgressBar) contentView.findViewById(R.id.pbTotal);
        lvTrans = (ListView) contentView.findViewById(R.id.lvTrans);
        btnEnd = (Button) contentView.findViewById(R.id.btnEnd);
    }

    public Button getBtnEnd() {
        return btnEnd;
    }

    public void setTextString(String senderName, String receiverName) {
        tvSender.setText(senderName);
        tvReceiver.setText(receiverName);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        btnEnd.setOnClickListener(listener);
    }

    /**
     * Posts one more refresh so the rows pick up their final history states.
     */
    public void onCompleted() {
        handler.post(this);
    }

    /**
     * Overwrites the fields on every call; if several calls arrive before the Handler runs, run
     * shows only the latest values.
     */
    public void onProgress(int count, int totalProgress, String fileName, int fileProgress, float speed, int progTm, int remainTm, long totalSize, long progSize) {
        this.count = count;
        this.totalProgress = totalProgress;
        this.fileName = fileName;
        this.fileProgress = fileProgress;
        this.speed = speed;
        this.progressTime = progTm;
        this.remainTime = remainTm;
        this.totalSize = totalSize / 1024F / 1024F;
        this.progSize = progSize / 1024F / 1024F;

        handler.post(this);
    }

    @Override
    public void run() {
        pbTotal.setProgress(totalProgress);
        // Times are in seconds and formatted by getTimerString, for example "1m 5s remaining, 2m
        // 0s elapsed".
        tvProgressTm.setText(getTimerString(remainTime) + " remaining, " + getTimerString(progressTime) + " elapsed");
        // Speed is shown with two decimals, so 1.5 becomes "1.50 MB/s".
        tvProgress.setText(String.format("%.2f", speed) + " MB/s");
        adapter.notifyDataSetChanged();
    }

    /**
     * progress 시간을 ex) 1h 22m 35s 이런식으로 출력하도록 문자열로 만드는 메서드
     *
     * @param time 남고 경과된 시간
     */
    private String getTimerString(long time) {
        // Builds a compact text: 3725 gives hour 1, min (3725 - 3600) / 60 = 2 and sec 5, so "1h
        // 2m 5s"; 125 gives "2m 5s"; 59 gives "59s". %01d pads nothing.
        String timerString = "";
        if (time >= 3600) {
            long hour = time / 3600;
            long min = (time - hour * 3600) / 60;
            long remainSec = (time - hour * 3600) % 60;
            timerString = String.format("%01dh %01dm %01ds", hour, min, remainSec);
        } else if (time < 60) {
            long sec = time % 60;
            timerString = String.format("%01ds", sec);
        } else {
            long min = time / 60;
            long sec = time % 60;
            timerString = String.format("%01dm %01ds", min, sec);
        }
        return timerString;
    }

    /**
     * Replaces the adapter on every call. FileShare calls this from the receiver's askFileName and
     * from the sender's onResponseInfo.
     */
    public void setArrayList(ArrayList<FileSharingInformation> fileList) {
        this.fileList = fileList;
        adapter = new InnerAdapter(activity, fileList);
        lvTrans.setAdapter(adapter);
    }

    /**
     * Binds one FileSharingInformation per row, showing its name, size in MB and a progress bar,
     * plus a button whose text and behaviour depend on the file's transfer history state.
     */
    private class InnerAdapter extends AbsBaseAdapter<FileSharingInformation> {
        private TextView tvFileName;
        private ProgressBar pbFile;
        private TextView tvSize;
        private Button btnTransReq;

        public InnerAdapter(AbsActivity activity, ArrayList<FileSharingInformation> fileList) {
            super(activity, fileList);
        }

        @Override
        public View getConvertView(ViewGroup parent) {
            return inflater.inflate(R.layout.lv_file_trans, parent, false);
        }

        @Override
        public void setItem(View convertView, int position, FileSharingInformation item) {
            // The row widgets are looked up again on every setItem call, so the fields always
            // refer to the row being bound.
            tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            pbFile = (ProgressBar) convertView.findViewById(R.id.pbFile);
            btnTransReq = (Button) convertView.findViewById(R.id.btnTransReq);
            // Keeps the button from taking focus, so the ListView row itself can still receive
            // clicks.
            btnTransReq.setFocusable(false);
            tvSize = (TextView) convertView.findViewById(R.id.tvSize);

            tvFileName.setText(item.name);

            // fileSize holds bytes as a string, so "1572864" is shown as "1.5 MB".
            tvSize.setText(String.format("%.1f MB", Float.parseFloat(item.fileSize) / 1024F / 1024F));

            // The history state is keyed from 1, so list position 0 reads key 1; null means that
            // file has not started yet.
            String state = CommunicationService.getInstance().getHistoryState().get(position + 1);

            if (state == null) { // 대기 상태
                pbFile.setProgress(0);
                btnTransReq.setTextColor(Color.parseColor("#222222"));
                btnTransReq.setText(activity.getString(R.string.fileshare_wait));
                btnTransReq.setEnabled(false);
                btnTransReq.setOnClickListener(null);
            } else if (state.equalsIgnoreCase("complete")) {
                pbFile.setProgress(100);
                btnTransReq.setTextColor(Color.parseColor("#0099cc"));
                btnTransReq.setText(activity.getString(R.string.fileshare_complete));
                btnTransReq.setEnabled(false);
                btnTransReq.setOnClickListener(null);
            } else if (state.equalsIgnoreCase("cancel")) {
                pbFile.setProgress(0);
                btnTransReq.setTextColor(Color.parseColor("#ff8800"));
                btnTransReq.setText(activity.getString(R.string.fileshare_cancel));
                btnTransReq.setEnabled(false);
                btnTransReq.setOnClickListener(null);
            } else { // 전송 중
                pbFile.setProgress(fileProgress);
                btnTransReq.setTextColor(Color.parseColor("#ff8800"));
                btnTransReq.setText(activity.getString(R.string.fileshare_cancel));
                btnTransReq.setEnabled(true);
                btnTransReq.setOnClickListener(listener);
                btnTransReq.setTag(item);
            }
        }
    }
}
