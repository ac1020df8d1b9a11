/*
 * Shows a details dialog for a list of selected local files, one entry at a time, with previous
 * and next buttons to step through them. onCreateView binds the views and renders the entry at
 * position through setItem, and onClick moves position and calls setItem again. For a directory,
 * setItem resets fileCnt and totalSize and lets the recursive dirInfo walk fill them before
 * showing the count and size. For a file it shows its type and length instead.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("ValidFragment")
public class DialogLocalFileInfo extends AbsDialog implements View.OnClickListener {
    private ImageView ivIcon;
    private ImageButton btnPre, btnNxt;
    private TextView tvFileNm, tvInfo, tvInfo2;
    private Button btnClose;
    private ArrayList<ListViewLocalFile> selList;
    /**
     * position is the index into selList of the entry on screen; fileCnt and totalSize are scratch
     * totals written by dirInfo and read back by setItem.
     */
    private int position, fileCnt;
    private long totalSize;

    /**
     * selList must hold at least one entry, because setItem reads selList.get(position) as soon as
     * the view is created.
     */
    public DialogLocalFileInfo(AbsActivity absActivity, ArrayList<ListViewLocalFile> selList, int reqType) {
        super(absActivity, reqType);
        this.selList = selList;
        position = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_file_local_file_info, container, false);
        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
        tvFileNm = (TextView) v.findViewById(R.id.tvFileNm);
        tvInfo = (TextView) v.findViewById(R.id.tvInfo);
        tvInfo2 = (TextView) v.findViewById(R.id.tvInfo2);
        btnPre = (ImageButton) v.findViewById(R.id.btnPre);
        btnNxt = (ImageButton) v.findViewById(R.id.btnNxt);
        btnClose = (Button) v.findViewById(R.id.btnClose);

        btnPre.setOnClickListener(this);
        btnNxt.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // Rendering waits until here because setItem writes to every bound view.
        setItem(position);
        return v;
    }

    /**
     * Button visibility keeps position in range: a single entry hides both arrows, the last index
     * hides next, and index 0 hides previous. With three entries at position 2, only previous is
     * shown. An INVISIBLE button takes no clicks, so onClick never steps past either end.
     */
    private void setItem(int position) {
        if (selList.size() == 1) {
            btnNxt.setVisibility(View.INVISIBLE);
            btnPre.setVisibility(View.INVISIBLE);
        } else if (selList.size() == position + 1) {
            btnNxt.setVisibility(View.INVISIBLE);
            btnPre.setVisibility(View.VISIBLE);
        } else if (position == 0) {
            btnNxt.setVisibility(View.VISIBLE);
            btnPre.setVisibility(View.INVISIBLE);
        } else {
            btnNxt.setVisibility(View.VISIBLE);
            btnPre.setVisibility(View.VISIBLE);
        }
        ListViewLocalFile tmp = selList.get(position);
        if (tmp.isDirectory()) {
            ivIcon.setImageResource(R.drawable.bt_icon_folder);
        } else if (tmp.isApk()) {
            // An APK entry uses its own icon when getApkIcon returns one, otherwise the generic
            // icon.
            Drawable appIcon = tmp.getApkIcon();
            if (appIcon != null) {
                ivIcon.setImageDrawable(appIcon);
            } else {
                ivIcon.setImageResource(R.drawable.bt_icon_etc);
            }
        } else {
            ivIcon.setImageResource(tmp.getIcon());
        }
        tvFileNm.setText(tmp.getFile().getName());
        StringBuffer b = new StringBuffer();
        b.append(activity.getResources().getString(R.string.explorer_popup_path) + " : ").append(FilenameUtils.getPath(tmp.getFilePath()));
        tvInfo.setText(b.toString());
        b = new StringBuffer();
        long millis = tmp.getFile().lastModified();
        Date d = new Date(millis);
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        b.append(activity.getResources().getString(R.string.explorer_popup_last_modify) + " : ").append(df.format(d)).append("\n");
        if (tmp.isDirectory()) {
            // totals are accumulated recursively, so start from zero for each shown directory
            fileCnt = 0;
            totalSize = 0;
            dirInfo(tmp.getFile());
            b.append(activity.getResources().getString(R.string.explorer_popup_count) + " : ").append(fileCnt).append("\n");
            String sizeStr;
            // Sizes use 1024 steps with two decimals, and anything under 1024 stays in whole
            // bytes: 1536 bytes gives 1.50 KB and 3145728 bytes gives 3.00 MB. String.format uses
            // the default locale, so the decimal mark may differ.
            if (totalSize < 1024) {
                sizeStr = String.valueOf(totalSize) + " B";
            } else if (totalSize < 1024 * 1024) {
                float size = (float) totalSize / 1024;
                sizeStr = String.format("%.2f", size) + " KB";
            } else {
                float size = (float) totalSize / 1024 / 1024;
                sizeStr = String.format("%.2f", size) + " MB";
            }
            b.append(activity.getResources().getString(R.string.explorer_popup_size) + " : ").append(sizeStr);
        } else {
            b.append(activity.getResources().getString(R.string.explorer_popup_type) + " : ")
                    .append(tmp.getMimeType()).append("\n");
            long size = tmp.getFile().length();
            String sizeStr;
            if (size < 1024) {
                sizeStr = String.valueOf(size) + " B";
            } else if (size < 1024 * 1024) {
                float realSize = (float) size / 1024;
                sizeStr = String.format("%.2f", realSize) + " KB";
            } else {
                float realSize = (float) size / 1024 / 1024;
                sizeStr = String.format("%.2f", realSize) + " MB";
            }
            b.append(activity.getResources().getString(R.string.explorer_popup_size) + " : ").append(sizeStr);
        }
        tvInfo2.setText(b.toString());

    }

    /**
     * Walks the tree depth first, counting only non-directories and adding their lengths to the
     * fields setItem reset. A directory whose listFiles returns null is skipped. A folder holding
     * only empty subfolders shows 0 files and 0 B.
     */
    private void dirInfo(File f) {
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            if (list != null)
                for (int i = 0; i < list.length; i++)
                    dirInfo(list[i]);
        } else {
            fileCnt++;
            totalSize += f.length();
        }
    }

    @Override
    public void onBackCancel() {
        closeDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPre:
                // The field changes before setItem reads it, so position always matches the entry
                // shown.
                setItem(--position);
                break;
            case R.id.btnNxt:
                setItem(++position);
                break;
            case R.id.btnClose:
                closeDialog();
                break;
        }
    }

}
