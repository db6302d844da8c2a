package net.bratetra.heart_disease.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The module's application-wide context. The module runs inside the doctor app, which owns the
 * one Application, so this wraps that application's context instead of being a second
 * Application. init must run before getInstance is used (BaseActivity and AudioService call it).
 */
public class App extends ContextWrapper {
    private static App instance;
    private DisplayImageOptions options;

    private App(Context base) {
        super(base);
    }

    /**
     * Keeps the application context of the first caller; later calls only make sure the image
     * loader is ready.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new App(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(instance));
        }
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Options shared by every image the module loads: cached in memory and on disk.
     */
    public DisplayImageOptions getOptions() {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return options;
    }
}
