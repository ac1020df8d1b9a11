/*
 * Binds ListViewLocalFile items to rows of a grid or a list whose layout depends on the current
 * GRID_VIEW_TYPE. getView inflates a layout through getConvertView when there is no view to reuse,
 * or when the reused one was built for another type, and attaches a ConvertViewTag holding its
 * child views. setItem then fills in the name, selection state and icon, plus the date and size in
 * list types. changeGridViewType must run before the first getView, because both inflation and
 * binding switch on viewType.
 */
package com.synolio.ezFileManager.explorer.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGridAdapter extends AbsBaseAdapter<ListViewLocalFile> {
    
    private final String tag = getClass().getSimpleName();
    /**
     * Current layout type shared by inflation and binding. It is set only through
     * changeGridViewType and is stamped into each ConvertViewTag, so views built for an older type
     * can be detected when recycled.
     */
    private GRID_VIEW_TYPE viewType;

    
    public FileGridAdapter( Activity activity, ArrayList<ListViewLocalFile> fileList) {
        super(activity, fileList);
    }

    /**
     * Maps each of the six view types to its own item layout. The layout is inflated without
     * attaching it to the parent, because the list attaches the returned view itself; a type
     * outside these cases returns null.
     */
    @Override
    public View getConvertView(ViewGroup parentView) {
        View convertView = null;
        switch (viewType) {
        case GRID_VIEW_LARGE:
            convertView = inflater.inflate(
                    R.layout.grid_file_item_loc_large, parentView, false);
            break;
        case GRID_VIEW_NOMAL:
            convertView = inflater.inflate(
                    R.layout.grid_file_item_loc_normal, parentView, false);
            break;
        case GRID_VIEW_SMALL:
            convertView = inflater.inflate(
                    R.layout.grid_file_item_loc_small, parentView, false);
            break;
        case LIST_VIEW_LARGE:
            convertView = inflater.inflate(
                    R.layout.list_file_item_loc_large, parentView, false);
            break;
        case LIST_VIEW_NOMAL:
            convertView = inflater.inflate(
                    R.layout.list_file_item_loc_normal, parentView, false);
            break;
        case LIST_VIEW_SMALL:
            convertView = inflater.inflate(
                    R.layout.list_file_item_loc_small, parentView, false);
            break;
        }
        return convertView;
    }
    
    @Override
    public void setItem(View convertView, int position, ListViewLocalFile lvFile) {
        // getView sets this tag before calling here, so every view reaching this point carries a
        // ConvertViewTag for the current viewType.
        ConvertViewTag tag = ((ConvertViewTag)convertView.getTag());
        tag.tvName.setText(lvFile.getFileName());
        tag.llItem.setSelected(lvFile.isSelect());
        // Items with a thumbnail path load it asynchronously through the shared ImageLoader as a
        // file URI; all other items get a fixed icon or an APK icon set directly.
        if(lvFile.getThumPath() != null){
            try {
                ImageLoader loader = FileService.getInstance().getImageLoader();
                // A recycled ImageView may still have a load in flight for an earlier item, so
                // cancelling first stops that image from landing on this row later.
                loader.cancelDisplayTask(tag.ivIcon);
                loader.displayImage("file:///" + lvFile.getThumPath(), tag.ivIcon );
            } catch (Exception e) {
                Log.e("FileGridAdapter", "Adapter 이미지 로드 중 에러 발생");
            }
        } else {
            try {
                ImageLoader loader = FileService.getInstance().getImageLoader();
                // Cancelled here as well, so an earlier thumbnail load cannot overwrite the icon
                // set below.
                loader.cancelDisplayTask(tag.ivIcon);
                if(lvFile.isDirectory()){
                    tag.ivIcon.setImageResource(R.drawable.bt_icon_folder);                       
                }else if(lvFile.isApk()){
                    // APK items show the package's own icon when one was read, and fall back to
                    // the generic icon when it is null.
                    Drawable d = lvFile.getApkIcon();
                    if(d != null){
                        tag.ivIcon.setImageDrawable(d);
                    } else {
                        tag.ivIcon.setImageResource(R.drawable.bt_icon_etc); 
                    }
                }else{
                    tag.ivIcon.setImageResource(lvFile.getIcon());
                }
            } catch (Exception e) {
                Log.e("FileGridAdapter", "Adapter 이미지 로드 중 에러 발생");
            }
        }
        
        // Date and size exist only in list layouts; grid types skip this block and leave tvTm and
        // tvSize null in the tag.
        switch (viewType) {
        case LIST_VIEW_LARGE:
        case LIST_VIEW_NOMAL:
        case LIST_VIEW_SMALL:            
            long lastModified = lvFile.getFile().lastModified();
            Date d = new Date(lastModified);  
            // The modified time is shown to the minute in year.month.day hour:minute form, using
            // the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            tag.tvTm.setText(sdf.format(d));
            if(lvFile.isDirectory()){
                // Directories show their child count. listFiles returns null when the directory
                // cannot be read, and that case is shown as 0 Files.
                if(lvFile.getFile().listFiles() == null){                        
                    tag.tvSize.setText("0 Files");
                } else
                    tag.tvSize.setText(String.valueOf(lvFile.getFile().listFiles().length) + " Files");                    
            }else{
                long len = lvFile.getFileSize();
                // Sizes scale by 1024: 500 stays 500 B, 1536 becomes 1.50 KB, 3145728 becomes 3.00
                // MB, and anything from 1 MB upward stays in MB.
                if(len < 1024){
                    tag.tvSize.setText(String.valueOf(len) + " B");
                } else if (len < 1024*1024){
                    float size = (float) len / 1024;
                    // The two decimals use the default locale's decimal separator.
                    tag.tvSize.setText(String.format("%.2f", size) + " KB");
                } else {
                    float size = (float) len / 1024 / 1024;
                    tag.tvSize.setText(String.format("%.2f", size) + " MB");
                }
            }
            break;
        }
    }
    

    /**
     * convertView is reused only when its tag was built for the current viewType, because a holder
     * from another layout would lack or misplace the list-only fields. Otherwise a fresh view is
     * inflated and tagged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //새로운 뷰 생성
        if(convertView == null){
            convertView = getConvertView(parent);
            convertView.setTag(new ConvertViewTag(convertView, viewType));
        } else { //뷰의 재활용
            ConvertViewTag tag = ((ConvertViewTag)convertView.getTag());
            if(tag.viewType != viewType){ //그리드뷰 타입이 변경된 경우
                convertView = getConvertView(parent);
                convertView.setTag(new ConvertViewTag(convertView, viewType));
            }
        }
        setItem(convertView, position, this.getItem(position));
        return convertView;
    }
    
    /**
     * Notifying the adapter sends every visible row back through getView, where the viewType
     * mismatch forces re-inflation with the new layout.
     */
    public void changeGridViewType(GRID_VIEW_TYPE viewType){
        this.viewType = viewType;
        notifyDataSetChanged();
    }
    
    
    /**
     * View holder that caches the child lookups for one inflated item view, together with the type
     * it was inflated for. tvTm and tvSize are looked up only for list types, which matches where
     * setItem uses them.
     */
    private class ConvertViewTag {
        TextView tvName;
        TextView tvTm;
        TextView tvSize;
        ImageView ivIcon;
        LinearLayout llItem;
        
        GRID_VIEW_TYPE viewType;
        
        private ConvertViewTag(View convertView, GRID_VIEW_TYPE viewType){
            this.viewType = viewType;
            tvName = (TextView)convertView.findViewById(R.id.tvName);
            ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);

            llItem = (LinearLayout)convertView.findViewById(R.id.llItem);
            switch (viewType) {
            case LIST_VIEW_LARGE:
            case LIST_VIEW_NOMAL:
            case LIST_VIEW_SMALL:
                tvTm = (TextView)convertView.findViewById(R.id.tvTm);
                tvSize = (TextView)convertView.findViewById(R.id.tvSize);
                break;
            }
            
        }
    }

}
