/*
 * Wraps a local file for list display, adding visibility, selection and search flags, an APK
 * marker, a cached icon resource and an optional thumbnail path. The File constructor decides
 * everything at build time. A name ending in "apk" in any case marks the item as an APK and skips
 * thumbnails. Image and video MIME types look up a thumbnail through FileService's content
 * resolver, falling back to the file itself. The path is kept only if BitmapFactory can read a
 * positive width from it. getIcon resolves its drawable once and caches it, while getApkIcon reads
 * the archive again on every call.
 */
package com.synolio.ezFileManager.explorer.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.interfaces.IListViewItem;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.utils.BitmapUtils;
import com.synolio.ezFileManager.utils.Constant;
import com.synolio.ezFileManager.utils.FilenameUtils;

import java.io.File;

public class ListViewLocalFile extends LocalFile implements IListViewItem {

    private String tag = "ListViewLocalFile";

    private boolean bVisible;
    private boolean bSelect;
    private boolean bSearch;
    private boolean isApk;

    /**
     * -1 means not yet resolved; getIcon replaces it on first use.
     */
    private int icon;

    /**
     * Null when no decodable thumbnail was found or the file is neither an image nor a video.
     */
    private String thumPath;

    public ListViewLocalFile(File file) {
        super(file);

        bVisible = true;
        bSelect = false;
        bSearch = false;
        isApk = false;

        icon = -1;

        if(FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("apk") == true) {
            isApk = true;
        } else {
            String fileType = getMimeType();
            try {
                if (fileType != null) {
                    // Both MIME checks run in turn; a type can match at most one of them.
                    if (fileType.startsWith("image/")) {
                        thumPath = BitmapUtils.getImgThumbnailPath(
                                FileService.getInstance().getContentResolver(),
                                file.getAbsolutePath());
                        if(thumPath == null)
                            thumPath = file.getAbsolutePath(); // 대체 건
                    }
                    if (fileType.startsWith("video/")) {
                        thumPath = BitmapUtils.getVideoThumbnailPath(
                                FileService.getInstance().getContentResolver(),
                                file.getAbsolutePath());
                        if(thumPath == null)
                            thumPath = file.getAbsolutePath(); // 대체 건
                    }
                }

                // inJustDecodeBounds reads only the image header, so no pixels are allocated.
                // Width stays -1 if decoding throws, and BitmapFactory reports -1 for a file it
                // cannot read.
                if(thumPath != null) {
                    // 썸네일을 디코딩할 수 없으면 사용하지 않는다.
                    int width = -1;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(thumPath, options);
                        width = options.outWidth;
                    } catch (Exception e) {
                    }

                    Log.v(tag, ">>>> 썸네일 경로 >>>> " + width + " // " + thumPath);
                    // Any width of 0 or below drops the path, so callers never get a thumbnail
                    // they cannot decode.
                    if (width <= 0) {
                        thumPath = null;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, ">>>> 썸네일을 찾을 수 없다??!!");
                // Any failure during the lookup leaves the item with no thumbnail rather than a
                // half-checked path.
                thumPath = null;
            }
        }

    }

    /**
     * Only the file is taken over. All flags stay false and no thumbnail is looked up; the icon
     * is resolved on first use, as for the other constructor.
     */
    public ListViewLocalFile(LocalFile file) {
        super(file.getFile());
        icon = -1;

    }

    public String getThumPath() {
        return this.thumPath;
    }

    public void setSearch(boolean bFlag) {
        this.bSearch = bFlag;
    }

    @Override
    public boolean isVisible() { return this.bVisible; }

    @Override
    public void setVisible(boolean bFlag) { this.bVisible = bFlag; }

    @Override
    public boolean isSelect() { return this.bSelect; }

    @Override
    public void setSelect(boolean bFlag) { this.bSelect = bFlag; }

    @Override
    public String getFileName() {
        return super.getFileName();
    }

    @Override
    public int getIcon() {
        // Constant.getFileIcon gives a drawable name. getIdentifier returns 0 when no drawable has
        // that name, and an exception leaves -1. Both cases fall to the default icon, so the
        // result is always a valid resource and the lookup runs once.
        if(icon == -1) {

            String sKey = Constant.getFileIcon(super.getFile());
            try {
                Resources res = ServiceManager.getInstance().getResources();
                icon = res.getIdentifier(sKey, "drawable",
                        ServiceManager.getInstance().getPackageName());
            }
            catch(Exception e){
            }

            if(icon <= 0) {
                icon = R.drawable.bt_icon_etc;
            }
        }

        return this.icon;
    }

    public boolean isApk() { return this.isApk; }
    /**
     * Returns null when the archive cannot be parsed or anything throws.
     */
    public Drawable getApkIcon() {
        Drawable icon = null;

        try {
            PackageManager pm = ServiceManager.getInstance().getPackageManager();
            String filePath = getFilePath();
            PackageInfo packageInfo = pm
                    .getPackageArchiveInfo(filePath,
                            PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                // A package info read from an uninstalled archive has no source paths. Pointing
                // both at the archive lets loadIcon read the icon from that file.
                if (Build.VERSION.SDK_INT >= 8) {
                    appInfo.sourceDir = filePath;
                    appInfo.publicSourceDir = filePath;
                }
                icon = appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
        }
        return icon;
    }
}
