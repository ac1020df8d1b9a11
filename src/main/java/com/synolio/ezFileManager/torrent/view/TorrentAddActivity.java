/*
 * Receives torrent file paths through the "torrent_path" extra and walks them one at a time,
 * letting the user pick which files inside each torrent to download and where to save them. When
 * name sharing is enabled in the torrent settings, onCreate first reports each file name and the
 * locale country to a statistics endpoint, each on its own background thread. The hosted fragment
 * keeps an index into the path array: updateView parses the torrent at that index, skips any whose
 * hash the thread manager already holds, and fills the detail fields and file list. startTorrent
 * checks the file, the download folder and the free space, then queues a history record; the
 * activity's menu items and result callback simply forward to the fragment.
 */
package com.synolio.ezFileManager.torrent.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.view.FileSelectActivity;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService;
import com.synolio.ezFileManager.utils.Constant;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.synolio.torrent.Metafile;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.history.DownloadFileDetail;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.interfaces.IncMetafile;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @Class Name : TorrentAddActivity.java<br><br>
 * @Project Name : ezFileManager<br><br>
 * @Description : 토렌트 추가 클래스<br>
 *  - 토렌트 파일 다운로드를 위한 세팅파일 select
 *  - 토렌트 다운로드 path 설정
 */
@SuppressLint("ValidFragment")
public class TorrentAddActivity extends AbsActivity {

    /**
     * Created at the end of onCreate and resumed, paused and destroyed alongside the activity;
     * every callback checks for null before using it.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up an Up arrow with no home icon and the torrent title, then reads the paths to add
        // and builds the fragment that handles them.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.torrent_main_title));
        setContentView(R.layout.activity_no_slide);

        String[] torrent = getIntent().getStringArrayExtra("torrent_path");

        // Names are sent only when the user has agreed to it in the settings.
        boolean shareName = TorrentService.getInstance().getTorrentFileConfig().isShareName();
        // shareName is tested first, so when sharing is off the loop runs zero times and
        // torrent.length is never read.
        for(int i=0; shareName && i<torrent.length; i++) {
            try {
                Locale locale = getResources().getConfiguration().locale;
                String ccd = locale.getCountry();
                // A missing or empty country code is sent as the literal text "null", so the ccd
                // parameter is not empty.
                if (ccd==null) ccd = "null";
                else if (ccd.equalsIgnoreCase("")) ccd = "null";

                File file = new File(torrent[i]);
                // Only the file's own name is sent, not its folder, and it is URL-encoded because
                // searchTorrent pastes it straight into the query string; for example "my
                // file.torrent" becomes "my+file.torrent".
                String urlString = URLEncoder.encode(file.getName(), "UTF-8");

                ccd = URLEncoder.encode(ccd, "UTF-8");
                searchTorrent(ccd, urlString);
            }
            catch (UnsupportedEncodingException e) {
                // An encoding failure skips only this file's report; the loop goes on and the
                // fragment still receives every path.
                e.printStackTrace();
            }
        }

        TorrentAddFragment frg = new TorrentAddFragment(this, torrent);
        // The tag combines the class name with the instance hash code, giving each added fragment
        // a distinct tag.
        addView(frg, frg.getClass().getSimpleName() + "_" + frg.hashCode());

        adView = EzFileManagerApplication.onCreateAdView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag,"onActivityResult");
        // The folder picker is started through the activity, so its result lands here and is
        // handed to whichever fragment is current.
        getCurrentAFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getMainContainer() {
        return R.id.mainContainer;
    }

    @Override
    public void onNewIntentAction(Intent intent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.torrent_menu_add, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(tag,"onOptionsItemSelected "+item.getItemId());

        // Up closes the screen; the other three items act only when the current fragment is a
        // TorrentAddFragment. true is returned for every item, including unknown ones.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.v(tag,"onOptionsItemSelected "+item.getItemId());
                finish();
                break;
            case R.id.menuAddTorrent:
                AbsFragment tmp = getCurrentAFragment();
                if(tmp instanceof TorrentAddFragment){
                    TorrentAddFragment frg = (TorrentAddFragment)tmp;
                    frg.startTorrent();
                }
                break;

            case R.id.menuSelect:
                AbsFragment tmp2 = getCurrentAFragment();
                if(tmp2 instanceof TorrentAddFragment){
                    TorrentAddFragment frg = (TorrentAddFragment)tmp2;
                    frg.allSelectList();
                }
                break;

            case R.id.menuNotSelect:
                AbsFragment tmp1 = getCurrentAFragment();
                if(tmp1 instanceof TorrentAddFragment){
                    TorrentAddFragment frg = (TorrentAddFragment)tmp1;
                    frg.allNotSelectList();
                }
                break;
        }
        return true;
    }



    /**
     * Sends one GET request on a new thread and does not wait for it; both arguments must already
     * be URL-encoded because they are concatenated into the URL unchanged.
     */
    private void searchTorrent(final String ccd, final String fileName) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://stats.example/torrent/saveTorrentName.php?ccd="+ccd+"&tname="+fileName;
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    // The body is read to a string and dropped; nothing from the response reaches
                    // the UI, and any failure is swallowed by the empty catch below.
                    EntityUtils.toString(httpEntity);
                }
                catch(Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Shows one torrent from filePath at a time; index, metaFile, tfiList and adapter all describe
     * the torrent currently displayed, and the config listener moves index forward when a torrent
     * is added.
     */
    public static class TorrentAddFragment extends AbsFragment implements IncTorrentFileConfig.OnTorrentFileConfigListener{
        /**
         * Position in filePath, from 0 up to filePath.length; a value equal to the length means
         * every path has been handled.
         */
        private int index;

        private Button btnFileList, btnDetail, btnSelect;
        private TextView tvFileSize, tvFileCount, tvFileTm, tvDownloadPath, tvTorrentName;
        private ListView lvTorrent;
        private LinearLayout lyDetail;



        private IncMetafile metaFile;
        private InAdapter adapter;
        private ArrayList<TorrentFileInformation> tfiList;
        private AbsActivity activity;
        private String[] filePath;

        public TorrentAddFragment(AbsActivity activity, String[] path){
            this.activity = activity;
            filePath = path;
            // Starts at the first path; the host activity and paths are passed in directly rather
            // than through arguments.
            index = 0;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_torrent_add, container, false);
            // Registered here and removed in onDestroyView, so config changes reach this fragment
            // only while its views exist and updateView can write into them.
            TorrentService.getInstance().getTorrentFileConfig().addTorrentFileConfigListener(this);

            btnFileList = (Button)view.findViewById(R.id.btnFileList);
            btnDetail = (Button)view.findViewById(R.id.btnDetail);
            tvTorrentName = (TextView)view.findViewById(R.id.tvTorrentName);
            lyDetail = (LinearLayout)view.findViewById(R.id.lyDetail);
            tvFileSize = (TextView)view.findViewById(R.id.tvFileSize);
            tvFileCount = (TextView)view.findViewById(R.id.tvFileCount);
            tvFileTm = (TextView)view.findViewById(R.id.tvFileTm);
            tvDownloadPath = (TextView)view.findViewById(R.id.tvDownloadPath);
            btnSelect = (Button)view.findViewById(R.id.btnSelect);

            lvTorrent = (ListView)view.findViewById(R.id.lvTorrent);
            lvTorrent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Tapping a row toggles that file's check mark and redraws the list, then
                    // counts the checked files so the user is warned when none remain selected.
                    adapter.getList().get(position).setDownloadCheck(!adapter.getList().get(position).isDownloadCheck());
                    adapter.notifyDataSetChanged();
                    int cnt = 0;
                    for(int i=0; i<adapter.getList().size(); i++) {
                        if(adapter.getList().get(i).isDownloadCheck()){
                            cnt++;
                        }
                    }
                    if(cnt == 0) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_no_selected_file), 3000).show();
                    }
                }
            });

            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent(activity, FileSelectActivity.class);
                    data.putExtra("FileSelectActivity_action", "key_select_path");
                    // The currently shown path is passed as the picker's starting point; the
                    // chosen folder comes back with REQ_CHANGE_PATH through the activity's
                    // onActivityResult.
                    data.putExtra("path", tvDownloadPath.getText().toString().trim());
                    data.putExtra("title", activity.getString(R.string.torrent_change_path_title));
                    activity.startActivityForResult(data, TorrentActivity.REQ_CHANGE_PATH);
                }
            });

            btnFileList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lyDetail.setVisibility(View.GONE);
                    lvTorrent.setVisibility(View.VISIBLE);
                    btnFileList.setSelected(true);
                    btnDetail.setSelected(false);
                }
            });

            btnDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lyDetail.setVisibility(View.VISIBLE);
                    lvTorrent.setVisibility(View.GONE);
                    btnFileList.setSelected(false);
                    btnDetail.setSelected(true);
                }
            });

            // Initial tab state: the file list is visible and its button is selected, while the
            // detail panel stays hidden.
            lyDetail.setVisibility(View.GONE);
            lvTorrent.setVisibility(View.VISIBLE);
            btnFileList.setSelected(true);
            btnDetail.setSelected(false);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The first torrent is loaded only now, because updateView writes into the views found
            // in onCreateView.
            updateView(index);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            TorrentService.getInstance().getTorrentFileConfig().removeTorrentFileConfigListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Returns the torrent service to its main state when this screen goes away.
            TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
        }

        /**
         * Loads the torrent at index into the views, or, once index equals filePath.length, asks
         * the host to go back a screen. Duplicate torrents are skipped by recursing with the next
         * index.
         */
        public void updateView(int index) {

            if(filePath.length == index) {
                // preView runs 100 ms later on the handler of the thread that calls updateView,
                // not inside this call.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.preView();
                    }
                }, 100);
            } else {
                try {
                    // If parsing throws, the exception is only printed: index stays put and the
                    // views keep whatever they showed before.
                    metaFile = new Metafile(new BufferedInputStream(new FileInputStream(filePath[index])));

                    // Hash중복 검사
                    if(TorrentService.getInstance().getTorrentThreadManager().isOverlap(metaFile)) {
                        Toast.makeText(activity, String.format(activity.getResources().getString(R.string.torrent_toast_message_already_existing_file), metaFile.getName()), 3000).show();
                        // Example: with three paths and the first already being downloaded, a
                        // toast names it, index becomes 1 and the second torrent is shown; if all
                        // three are duplicates, the recursion reaches 3 and preView is posted.
                        this.index = index+1;
                        updateView(this.index);
                    } else {
                        tfiList = metaFile.getFileList();
                        // A new adapter is built for each torrent, so check marks from the
                        // previous torrent do not carry over.
                        adapter = new InAdapter(activity, tfiList);

                        tvTorrentName.setText(metaFile.getName());
                        tvFileSize.setText(Converter.readableFileSize(metaFile.getLength()));
                        tvFileCount.setText(""+metaFile.getFileCnt());

                        // The creation date is treated as milliseconds and shown as year.month.day
                        // hour:minute.
                        Date date = new Date(metaFile.getCreationDate());
                        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                        String dateText = df.format(date);
                        tvFileTm.setText(dateText);

                        // The download path is reset to the configured default for each new
                        // torrent, replacing any folder picked for the previous one.
                        lvTorrent.setAdapter(adapter);

                        // 기본 다운로드 위치를 표시
                        tvDownloadPath.setText(TorrentService.getInstance().getTorrentFileConfig().getDownloadPath());
                    }


                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Checks the torrent file, the file list, the download folder and the free space in that
         * order; each failure shows a toast and moves on to the next path, and only a passing
         * torrent is queued.
         */
        public void startTorrent() {
            Log.v(tag,"startTorrent~!");

            // Nothing to start once every path has been handled.
            if(index == filePath.length)  return;

            File saveFile = new File(filePath[index]);
            if(!saveFile.exists()) {
                Toast.makeText(activity, activity.getString(R.string.torrent_toast_not_exist_torrent_file), 3000).show();
                updateView(++index);
                return;
            }

            // The text view holds either the configured default or the folder returned by the
            // picker.
            String savePath = tvDownloadPath.getText().toString().trim();
            TorrentFileHistory mTorrentFileHistory = new TorrentFileHistory();

            mTorrentFileHistory.setStartTime(System.currentTimeMillis());
            mTorrentFileHistory.setTorrentFilePath(filePath[index]);
            mTorrentFileHistory.setState(TorrentFileHistory.State.DOWNLOADING);
            mTorrentFileHistory.setDownloadPath(savePath);

            ArrayList<DownloadFileDetail> downloadInfoList = new ArrayList<DownloadFileDetail>();
            // adapter is still null when no torrent has loaded yet, for example when the first
            // path failed to parse.
            if(adapter == null || adapter.getList() == null) {
                Toast.makeText(activity, activity.getString(R.string.torrent_toast_not_available_file), 3000).show();
                updateView(++index);
                return;
            }

            // 파일별 다운로드 선택 여부를 기록
            for (TorrentFileInformation mTFI : adapter.getList()) {
                // One entry per file in the torrent, each recording whether the user left it
                // checked.
                DownloadFileDetail detail = new DownloadFileDetail();
                detail.fileName = mTFI.getFileName();
                detail.isCheck = mTFI.isDownloadCheck();
                downloadInfoList.add(detail);
            }

            // Download  디렉토리 체크 로직
            SDMemory.MemoryItem memoryItem = null;
            try {
                // getMemoryItem throwing IllegalArgumentException is treated as the download
                // folder not existing.
                memoryItem = SDMemory.getMemoryItem(savePath);
            } catch (IllegalArgumentException e) {
                Toast.makeText(activity, activity.getString(R.string.torrent_toast_not_exist_download_folder), 5000).show();
                updateView(++index);
                return;
            }
            String filePath = mTorrentFileHistory.getTorrentFilePath();
            Metafile metaFile;
            try {
                // The torrent is parsed again from the same path to read its total length for the
                // space check.
                metaFile = new Metafile(new BufferedInputStream(new FileInputStream(filePath)));
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.torrent_toast_unable_to_confirm_torrent_info), 5000).show();
                updateView(++index);
                return;
            }
            String freeSize = Converter.sizeString(memoryItem.freeSize);
            String fileSize = Converter.sizeString(metaFile.getLength());
            Log.v(tag, "freeSize : "+freeSize+", fileSize "+fileSize);

            // The check is strictly greater and uses the full torrent length, not the size of the
            // checked files only. Example: 500 MB free and a 200 MB torrent passes, is queued, and
            // the toast reports 300 MB left; exactly 200 MB free fails.
            if(memoryItem.freeSize > metaFile.getLength()) {
                String sumSize = Converter.sizeString(memoryItem.freeSize - metaFile.getLength());
                mTorrentFileHistory.setDownloadFileInfo(downloadInfoList);
                // On success index is not advanced here; the next path is shown when the config
                // listener receives ADD_TORRENT.
                TorrentService.getInstance().getTorrentThreadManager().addTorrentThread(mTorrentFileHistory);
                Toast.makeText(activity, String.format(activity.getString(R.string.torrent_toast_remained_storage), sumSize), 5000).show();
            }else{
                Converter.sizeString(-(memoryItem.freeSize - metaFile.getLength()));
                Toast.makeText(activity, activity.getString(R.string.torrent_toast_leaked_storage), 5000).show();
                updateView(++index);
                return;
            }




        }

        public void allSelectList() {
            // Any exception, such as having no adapter yet, is printed and the list is left as it
            // was.
            try{
                for (TorrentFileInformation mTFI : adapter.getList() ) {
                    mTFI.setDownloadCheck(true);
                }
                adapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public void allNotSelectList(){
            try {
                for (TorrentFileInformation mTFI : adapter.getList()) {
                    mTFI.setDownloadCheck(false);
                }
                adapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The warning appears even if clearing failed, because it sits outside the try.
            Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_no_selected_file), 3000).show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.i(tag,"onActivityResult");

            // Only RESULT_OK changes the path; a cancelled picker keeps the previous folder.
            if(resultCode == Activity.RESULT_OK){
                switch (requestCode) {
                    case TorrentActivity.REQ_CHANGE_PATH:
                        String selectPath = data.getStringExtra("select_path");
                        tvDownloadPath.setText(selectPath);
                        break;
                }
            }
        }

        @Override
        public void OnTorrentCofingChange(IncTorrentFileConfig.CHANGE_TYPE type) {
            // ADD_TORRENT moves to the next path; other change types are ignored.
            switch (type) {
                case ADD_TORRENT:
                    updateView(++index);
                    break;
            }
        }







        /**
         * Inner, non-static adapter, so its click handlers can use the fragment's adapter field
         * and host activity.
         */
        class InAdapter extends AbsBaseAdapter<TorrentFileInformation> {

            public InAdapter(Activity activity, ArrayList<TorrentFileInformation> list) {
                super(activity, list);
            }

            @Override
            public View getConvertView(ViewGroup parent) {
                // Every row is inflated from list_torrent_add, which provides the check box, icon,
                // name and size views that setItem looks up.
                return inflater.inflate(R.layout.list_torrent_add, parent, false);
            }



            @Override
            public void setItem(View convertView, final int position, final TorrentFileInformation item) {

                CheckBox cbSelect = (CheckBox)convertView.findViewById(R.id.cbSelect);
                ImageView ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
                TextView tvFileName = (TextView)convertView.findViewById(R.id.tvFileName);
                TextView tvFileSize = (TextView)convertView.findViewById(R.id.tvFileSize);

                // Shows only the last path segment: "dir/sub/a.mkv" becomes "a.mkv", and a name
                // without a slash is shown whole.
                String[] name = item.getFileName().split("/");

                tvFileName.setText(name[name.length-1]);
                ivIcon.setImageResource(Constant.getIcon(item.getFileName()));
                tvFileSize.setText(Converter.readableFileSize(item.getFileLength()));

                // The check state comes from the item on each bind, and the listener is replaced
                // each time, so a reused row acts on the item it now shows.
                cbSelect.setChecked(item.isDownloadCheck());
                cbSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setDownloadCheck(!item.isDownloadCheck());
                        // Redraws through the fragment's adapter field, which is this adapter
                        // while this torrent is displayed, then repeats the row tap's count so an
                        // empty selection shows the same warning.
                        adapter.notifyDataSetChanged();
                        int cnt = 0;
                        for(int i=0; i<adapter.getList().size(); i++) {
                            if(adapter.getList().get(i).isDownloadCheck()){
                                cnt++;
                            }
                        }
                        if(cnt == 0) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_no_selected_file), 3000).show();
                        }
                    }
                });

            }
        }

    }


}
