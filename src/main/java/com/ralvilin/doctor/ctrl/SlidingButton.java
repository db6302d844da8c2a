package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvilin.doctor.activity.BaseActivity;

/**
 * Slide-to-confirm thumb. The owning activity passes its touch events to handleSlide, which drags
 * the thumb along its parent and returns true when it is released at the far end. While sliding
 * the activity's title shimmer is hidden.
 */
public class SlidingButton extends ImageView {

    private BaseActivity adviceActivity;
    private boolean sliding = false;
    private float startX;

    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdviceActivity(BaseActivity activity) {
        this.adviceActivity = activity;
    }

    private float getMaxSlide() {
        View parent = (View) getParent();
        return parent == null ? 0 : parent.getWidth() - parent.getPaddingRight() - getRight();
    }

    private void setShimmerVisible(boolean visible) {
        if (adviceActivity != null && adviceActivity.getTitleShimmer() != null) {
            adviceActivity.getTitleShimmer().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * @return true only for the release that ends a slide at the far end
     */
    public boolean handleSlide(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Rect rect = new Rect();
                getGlobalVisibleRect(rect);
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    sliding = true;
                    startX = event.getRawX();
                    setShimmerVisible(false);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (sliding) {
                    setTranslationX(Math.max(0, Math.min(event.getRawX() - startX, getMaxSlide())));
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!sliding) {
                    return false;
                }
                sliding = false;
                float max = getMaxSlide();
                boolean done = event.getActionMasked() == MotionEvent.ACTION_UP && max > 0
                        && getTranslationX() >= max;
                setTranslationX(0);
                setShimmerVisible(true);
                return done;
            default:
                return false;
        }
    }
}
