/*
 * Glide stream loader for String models that gives each request an OkHttpStreamFetcher sharing one
 * Handler, so every load made through it reports progress to that Handler.
 */
package com.ralvilin.doctor.activity.image_viewer.progress;

import android.os.Handler;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class ProgressLoaderFactory implements StreamModelLoader<String> {

    private Handler handler;

    public ProgressLoaderFactory(Handler handler){
        this.handler = handler;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
        return new OkHttpStreamFetcher(model,handler);
    }
}
