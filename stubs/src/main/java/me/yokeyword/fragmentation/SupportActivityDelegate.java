// Stand-in for Fragmentation 1.x's SupportActivityDelegate (me.yokeyword.fragmentation, served by no
// registry): the activity side. Back presses go first to the top shown ISupportFragment
// (onBackPressedSupport), else to the activity's onBackPressedSupport, which pops the fragment back
// stack or, when it is empty, finishes the activity. It also keeps the fragment animator and posts
// runnables to the main thread.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivityDelegate {

    private final ISupportActivity support;
    private final FragmentActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentAnimator fragmentAnimator;

    public SupportActivityDelegate(ISupportActivity support) {
        if (!(support instanceof FragmentActivity)) {
            throw new RuntimeException("Must extends FragmentActivity/AppCompatActivity");
        }
        this.support = support;
        this.activity = (FragmentActivity) support;
    }

    public void onCreate(Bundle savedInstanceState) {
        fragmentAnimator = support.onCreateFragmentAnimator();
    }

    /** Nothing is left to set up once the activity's views exist. */
    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * True would keep the touch from the views (the library does so while its own fragment
     * transactions animate); this stand-in runs no such transactions, so touches always pass.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public FragmentAnimator getFragmentAnimator() {
        if (fragmentAnimator == null) {
            fragmentAnimator = support.onCreateFragmentAnimator();
        }
        return fragmentAnimator.copy();
    }

    /** No transaction animations (the library's default ones live in its own resources). */
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    public void onBackPressed() {
        if (dispatchBackPressed(activity.getSupportFragmentManager())) {
            return;
        }
        support.onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(activity);
        }
    }

    /** Offers the back press to the shown fragments, children first, topmost first. */
    static boolean dispatchBackPressed(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f == null || !f.isResumed() || f.isHidden() || !f.getUserVisibleHint()) {
                continue;
            }
            if (dispatchBackPressed(f.getChildFragmentManager())) {
                return true;
            }
            if (f instanceof ISupportFragment && ((ISupportFragment) f).onBackPressedSupport()) {
                return true;
            }
        }
        return false;
    }
}
