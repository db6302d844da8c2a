// Stand-in support for the NetEase NIM SDK: the SDK calls its observers and callbacks on the main
// thread. Called there, a task runs at once; from another thread it is posted to the main looper.
package com.netease.nimlib.standin;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static void run(Runnable task) {
        Looper main = Looper.getMainLooper();
        if (main == null || Looper.myLooper() == main) {
            task.run();
        } else {
            new Handler(main).post(task);
        }
    }

    /** Always later on the main thread (at once when there is no main looper). */
    public static void post(Runnable task) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            task.run();
        } else {
            new Handler(main).post(task);
        }
    }
}
