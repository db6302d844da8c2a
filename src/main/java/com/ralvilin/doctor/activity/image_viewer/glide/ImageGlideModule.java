/*
 * Configures Glide for the whole app. Images are cached on disk in a folder under external
 * storage. Bitmaps are decoded preferring RGB_565, which uses two bytes per pixel instead of four
 * for ARGB_8888 and so halves the memory per image.
 */
package com.ralvilin.doctor.activity.image_viewer.glide;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.module.GlideModule;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageGlideModule implements GlideModule {

    private static Logger logger = LoggerFactory.getLogger(ImageGlideModule.class);

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // Glide calls build when it first needs the disk cache. mkdirs creates the folder
                // if it is missing, and its result is not checked.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/ml_home/cache_image/");
                logger.debug("Cache dir: {}.", file.getPath());
                file.mkdirs();
                // 2000 * 1024 * 1024 = 2,097,152,000 bytes, about 2000 MiB, which still fits in an
                // int.
                return DiskLruCacheWrapper.get(file, 2000 * 1024 * 1024);
            }
        });
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }
}
