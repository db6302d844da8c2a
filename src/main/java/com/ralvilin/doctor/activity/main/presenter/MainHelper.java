package com.ralvilin.doctor.activity.main.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.sync.SyncTasks;
import com.ralvilin.doctor.utils.BroadcastActions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up work of the home screen (HomeActivity): it listens, for the whole process, to the
 * sync-data broadcast the home screen sends when it starts with the network up, and runs the data
 * sync for it.
 */
public class MainHelper {

    private static Logger logger = LoggerFactory.getLogger(MainHelper.class);
    private static MainHelper instance;

    private boolean initialized = false;

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.ACTION_SYNC_DATA.equals(intent.getAction())) {
                logger.debug("Sync data.");
                SyncTasks.getInstance().sync();
            }
        }
    };

    public static synchronized MainHelper getInstance() {
        if (instance == null) {
            instance = new MainHelper();
        }
        return instance;
    }

    /**
     * Registers the receiver once; later calls (a recreated home screen) do nothing.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_SYNC_DATA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.getInstance().registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            App.getInstance().registerReceiver(syncReceiver, filter);
        }
    }
}
