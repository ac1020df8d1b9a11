/*
 * Builds a slide menu whose right drawer lists recently opened files below a header view holding a
 * recent-files section and favourites. The constructor adds the header, binds subSlideAdapter over
 * fileList and loads the history from the local file config. Later, onChangeConfig reloads the
 * history or resets the favourites when the config reports a change. Tapping a history row opens
 * that file with an ACTION_VIEW intent typed from its extension, then closes the drawers.
 */
package com.synolio.ezFileManager.explorer.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalFile;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.interfaces.OnLocalFileConfigListener;
import com.synolio.ezFileManager.receiver.BatteryMonitor;
import com.synolio.ezFileManager.receiver.MountMonitor;
import com.synolio.ezFileManager.receiver.NetworkMonitor;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsSlideMenu;

import java.io.File;
import java.util.ArrayList;

/**
 * 최근 이력리스트를 로딩하기위해서 하나의 어뎁터를 추가
 */
public class FileSlideMenu extends AbsSlideMenu implements OnLocalFileConfigListener, ServiceManager.OnServiceManagerListenr {

    /**
     * Owns the recent-files section root that updateHistory shows or hides, and the favourites
     * that are reset on config change.
     */
    private InnerFileSlideHeaderView localDirHeader;
    private FileActivity activity;

    /**
     * The history rows backing subSlideAdapter, rebuilt as a whole by updateHistory.
     */
    private ArrayList<ListViewLocalFile> fileList;
    private SubSlideAdater subSlideAdapter;

    public FileSlideMenu(FileActivity activity) {
        super(activity);
        this.activity = activity;
        // The header becomes row 0 of the right list, which is why the click handler subtracts one
        // from the position.
        setDirHeader();

        fileList = new ArrayList<ListViewLocalFile>();
        subSlideAdapter = new SubSlideAdater(activity, fileList);
        setRightAdapter(subSlideAdapter);

        mRightDrawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the header; history rows start at 1, so position 3 maps to fileList
                // index 2.
                if (position == 0) {
                    return;
                }
                LocalFile file = fileList.get(position - 1);
                selectFile(file.getFilePath());

                mDrawerLayout.closeDrawers();
            }
        });
        updateHistory();
    }

    public void setDirHeader() {
        //설정된 헤더 레이아웃을 추가
        localDirHeader = new InnerFileSlideHeaderView(activity, mDrawerLayout);
        mRightDrawerView.addHeaderView(localDirHeader.getView());
    }

    private void updateHistory() {
        ArrayList<String> list;
        try {
            // Any exception while reading the history gives an empty list, which hides the recent
            // section instead of failing.
            list = FileService.getInstance().getLocalFileConfig().getLocalHistoryList();
        } catch (Exception e) {
            list = new ArrayList<String>();
        }
        if (list.size() > 0) {
            localDirHeader.lyRecentRoot.setVisibility(View.VISIBLE);
        } else {
            localDirHeader.lyRecentRoot.setVisibility(View.GONE);
        }
        // The rows are rebuilt in the stored order, one ListViewLocalFile per path string.
        fileList.clear();
        for (String tmp : list) {
            fileList.add(new ListViewLocalFile(new File(tmp)));
        }
        subSlideAdapter.notifyDataSetChanged();
    }

    class SubSlideAdater extends AbsBaseAdapter<ListViewLocalFile> {
        public SubSlideAdater(Activity activity, ArrayList<ListViewLocalFile> list) {
            super(activity, list);
        }

        @Override
        public View getConvertView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.inner_file_slide_sub_btn_item, parent, false);
            return view;
        }

        @Override
        public void setItem(View convertView, int position, ListViewLocalFile item) {

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);

            // APK rows use the package's own icon when one can be read, otherwise bt_icon_etc;
            // other files use the icon resource for their type.
            if (item.isApk()) {
                Drawable icon = item.getApkIcon();
                if (icon != null) ivIcon.setImageDrawable(icon);
                else ivIcon.setImageResource(R.drawable.bt_icon_etc);
            } else {
                ivIcon.setImageResource(item.getIcon());
            }
            tvFileName.setText(item.getFileName());
            // Marking the name selected lets a marquee-style TextView scroll names that are too
            // long.
            tvFileName.setSelected(true);
        }

    }

    private void selectFile(String filePath) {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = FilenameUtils.getExtension(filePath);
            String type = mime.getMimeTypeFromExtension(ext);

            if (type == null) type = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.fromFile(new File(filePath));

            intent.setDataAndType(data, type);
            activity.startActivity(intent);

        } catch (Exception e) {
            // Failures such as no app able to open the type are logged and told to the user.
            e.printStackTrace();
            // Any failure while building or starting the intent ends here, including when no
            // installed app can handle it.
            Toast.makeText(activity, activity.getString(R.string.explorer_toast_message_no_app), Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------General Listener---------------------------
    @Override
    public void onStartService() {

    }

    @Override
    public void onChangeConfig(OnLocalFileConfigListener.CHANGE_TYPE changeType) {
        // A history change rebuilds the list; a favourite change only refreshes the header.
        switch (changeType) {
            case FILE_SELECT_HISTORY:
                updateHistory();
                break;
            case FILE_SELECT_FAVOR:
                localDirHeader.resetFavor();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMountChange(MountMonitor.MOUNT_STATE state) {
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onNetworkChange(NetworkMonitor.NET_STATE state, boolean isWiFi) {

    }

    @Override
    public void onBetterMonitorListener(BatteryMonitor.BATTERY_STATE state, String isCharge, int level) {

    }
}
