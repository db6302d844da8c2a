// Stand-in for Fragmentation 1.x's SupportFragmentDelegate (me.yokeyword.fragmentation, served by no
// registry): the fragment side. It follows the fragment's lifecycle to tell it when it becomes shown
// or hidden to the user (onSupportVisible / onSupportInvisible, onLazyInitView the first time),
// reports the end of its enter animation and keeps its fragment animator.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragmentDelegate {

    private static final String KEY_ANIMATOR = "fragmentation_state_save_animator";

    private final ISupportFragment support;
    private final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentActivity activity;
    private ISupportActivity supportActivity;
    private FragmentAnimator fragmentAnimator;
    private Bundle savedState;
    private boolean supportVisible;
    private boolean firstVisible = true;
    private boolean enterAnimationEnded;

    public SupportFragmentDelegate(ISupportFragment support) {
        if (!(support instanceof Fragment)) {
            throw new RuntimeException("Must extends Fragment");
        }
        this.support = support;
        this.fragment = (Fragment) support;
    }

    public void onAttach(Activity activity) {
        if (activity instanceof ISupportActivity) {
            supportActivity = (ISupportActivity) activity;
        }
        this.activity = (FragmentActivity) activity;
    }

    /** The FragmentActivity the fragment is attached to. */
    public FragmentActivity getActivity() {
        return activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        if (savedInstanceState != null) {
            fragmentAnimator = savedInstanceState.getParcelable(KEY_ANIMATOR);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
        }
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = nextAnim != 0 && activity != null ? AnimationUtils.loadAnimation(activity, nextAnim) : null;
        if (enter && !enterAnimationEnded) {
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        enterAnimationEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        enterAnimationEnd();
                    }
                });
            }
        }
        return animation;
    }

    private void enterAnimationEnd() {
        if (!enterAnimationEnded) {
            enterAnimationEnded = true;
            support.onEnterAnimationEnd(savedState);
        }
    }

    public void onResume() {
        updateVisibility();
    }

    public void onPause() {
        if (supportVisible) {
            dispatchVisible(false);
        }
    }

    public void onDestroyView() {
        if (supportVisible) {
            dispatchVisible(false);
        }
        firstVisible = true;
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onHiddenChanged(boolean hidden) {
        updateVisibility();
    }

    /**
     * Only the animator survives a restart here. The library also saves whether the fragment was
     * hidden and hides it again on restore.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (fragmentAnimator != null) {
            outState.putParcelable(KEY_ANIMATOR, fragmentAnimator);
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        updateVisibility();
    }

    /** The delegate's own part of the lazy init: none (the fragment's override does the work). */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /** The delegate's own part of the enter-animation end: none. */
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    /** The delegate's own part of becoming shown: none (visibility is tracked by updateVisibility). */
    public void onSupportVisible() {
    }

    /** The delegate's own part of becoming hidden: none. */
    public void onSupportInvisible() {
    }

    public boolean isSupportVisible() {
        return supportVisible;
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        return supportActivity != null ? supportActivity.getFragmentAnimator() : new FragmentAnimator();
    }

    public FragmentAnimator getFragmentAnimator() {
        if (fragmentAnimator == null) {
            fragmentAnimator = support.onCreateFragmentAnimator();
        }
        return fragmentAnimator;
    }

    private static boolean shown(Fragment f) {
        return f.isResumed() && !f.isHidden() && f.getUserVisibleHint();
    }

    void updateVisibility() {
        Fragment parent = fragment.getParentFragment();
        boolean visible = shown(fragment) && (parent == null || shown(parent));
        if (visible != supportVisible) {
            dispatchVisible(visible);
        }
    }

    private void dispatchVisible(boolean visible) {
        supportVisible = visible;
        if (visible) {
            if (firstVisible) {
                firstVisible = false;
                support.onLazyInitView(savedState);
            }
            support.onSupportVisible();
        } else {
            support.onSupportInvisible();
        }
        if (fragment.isAdded()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof ISupportFragment) {
                    ((ISupportFragment) child).getSupportDelegate().updateVisibility();
                }
            }
        }
    }
}
