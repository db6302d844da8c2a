/*
 * Detects whether the soft keyboard is shown by listening to global layouts of the activity's
 * first content child and comparing the root view height with the visible window frame. attach
 * installs the listener and returns a handle that removes it. watch does the same and also
 * registers an application lifecycle callback that unregisters the handle when the activity is
 * destroyed. The listener reports only changes of state, starting from hidden.
 */
package net.ui.keyboard.watcher;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import net.ui.keyboard.watcher.util.DensityUtil;

public class KeyboardWatcher {

    /**
     * 获取Activity的content中的第一个子View
     */
    static View getContentView(Activity activity) {
        // Needs setContentView to have run already; before that getChildAt(0) returns null and
        // attach fails on it.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * 侦测输入法变化 （Activity）
     *
     * @param activity 被侦测的Activity， Application的生命周期中自动回收
     * @param listener 侦测结果的回调
     */
    public static void watch(final Activity activity, KeyboardListener listener) {
        final KeyboardHandle handle = attach(activity, listener);
        // Registered on the Application so that the callback sees this activity's destruction and
        // removes the layout listener.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityCallback(activity) {
            @Override
            protected void onActivityDestroyed() {
                handle.unregister();
            }
        });
    }

    /**
     * 侦测输入法变化
     *
     * @param activity 被侦测的Activity
     * @param listener 侦测结果的回调
     */
    public static KeyboardHandle attach(final Activity activity, KeyboardListener listener) {
        if (activity == null)
            throw new NullPointerException("Parameter:activity must not be null");
        if (listener == null)
            throw new NullPointerException("Parameter:listener must not be null");
        final View contentView = getContentView(activity);

        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect rect = new Rect();
            // 100dp is converted to pixels once; smaller height differences, such as system bars,
            // count as no keyboard.
            private final int threshold = Math.round(DensityUtil.dpToPx(activity, 100));
            private boolean keyboardShown = false;

            // Example: with a root height of 1920 px and a visible frame of 1000 px, the
            // difference is 920, above a threshold of 300 px at 3x density, so the keyboard counts
            // as shown.
            @Override
            public void onGlobalLayout() {
                //1. 获取可见区域
                contentView.getWindowVisibleDisplayFrame(rect);

                //2. 计算rootView的高度 - 可见区域的高度， 得到一个高度差
                int heightDiff = contentView.getRootView().getHeight() - rect.height();

                //3. 如果这个高度差大于阈值，说明键盘显示
                boolean shown = heightDiff > threshold;

                //4.若状态与之前的不一致，回调监听
                if (shown != keyboardShown) {
                    // Updated before the callback, so repeated layouts in the same state do not
                    // report again.
                    keyboardShown = shown;
                    listener.onVisibilityChanged(shown);
                }
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(l);

        // The handle keeps the activity and the listener so that unregister can remove the
        // listener later.
        return new WatcherHandle(activity, l);
    }
}
