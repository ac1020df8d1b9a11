/*
 * Initialises the shared Universal Image Loader singleton only on the first construction, with
 * memory caching and EXIF orientation as default options; later instances skip init because
 * isInited is true, and every getLoader returns that one singleton.
 */
package com.synolio.ezFileManager.explorer.service;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The thumbnail loader of the file lists, set up once for the application.
 */
public class ImageLoaders {

    public ImageLoaders(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).considerExifParams(true).build();
            // The application context is passed, so the global configuration does not keep the
            // caller's context.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
    }

    public ImageLoader getLoader() {
        return ImageLoader.getInstance();
    }
}
