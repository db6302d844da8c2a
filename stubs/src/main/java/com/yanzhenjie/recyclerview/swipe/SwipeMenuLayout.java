// Stand-in for yanzhenjie SwipeRecyclerView 1.x's row layout (com.yanzhenjie.recyclerview.swipe):
// wraps one row's view; dragging it sideways reveals the right (or left) menu buttons, which open
// fully or close when let go; a tap on a button reaches the menu click listener.
package com.yanzhenjie.recyclerview.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuLayout extends FrameLayout {

    private final int touchSlop;
    private View contentView;
    private LinearLayout leftMenuView;
    private LinearLayout rightMenuView;
    private float downX, downY, lastX;
    private boolean dragging;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void bind(View content, SwipeMenu leftMenu, SwipeMenu rightMenu, SwipeMenuItemClickListener listener) {
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(new RecyclerView.LayoutParams(width, height));
        contentView = content;
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        leftMenuView = buildMenu(leftMenu, listener);
        rightMenuView = buildMenu(rightMenu, listener);
    }

    private LinearLayout buildMenu(final SwipeMenu menu, final SwipeMenuItemClickListener listener) {
        if (menu == null || !menu.hasMenuItems()) {
            return null;
        }
        LinearLayout menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getText());
            button.setTextColor(item.getTextColor());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
            if (item.getBackground() != null) {
                button.setBackground(item.getBackground());
            }
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(new SwipeMenuBridge(SwipeMenuLayout.this, menu.getDirection(), index,
                                adapterPosition()));
                    }
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
        }
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return menuView;
    }

    private int adapterPosition() {
        ViewParent parent = getParent();
        return parent instanceof RecyclerView ? ((RecyclerView) parent).getChildAdapterPosition(this)
                : RecyclerView.NO_POSITION;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();
        int menuHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        int menuWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (leftMenuView != null) {
            leftMenuView.measure(menuWidth, menuHeight);
        }
        if (rightMenuView != null) {
            rightMenuView.measure(menuWidth, menuHeight);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = contentView.getMeasuredHeight();
        contentView.layout(0, 0, w, h);
        if (leftMenuView != null) {
            leftMenuView.layout(-leftMenuView.getMeasuredWidth(), 0, 0, h);
        }
        if (rightMenuView != null) {
            rightMenuView.layout(w, 0, w + rightMenuView.getMeasuredWidth(), h);
        }
    }

    private int leftWidth() {
        return leftMenuView == null ? 0 : leftMenuView.getMeasuredWidth();
    }

    private int rightWidth() {
        return rightMenuView == null ? 0 : rightMenuView.getMeasuredWidth();
    }

    public boolean isMenuOpen() {
        return getScrollX() != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // a tap on the content of an open row closes it
                return isMenuOpen() && ev.getX() < getWidth() - rightWidth() && ev.getX() > leftWidth();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int target = (int) (getScrollX() + (lastX - ev.getX()));
                    scrollTo(Math.max(-leftWidth(), Math.min(rightWidth(), target)), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int x = getScrollX();
                    if (x > 0 && x > rightWidth() / 2) {
                        smoothScrollTo(rightWidth());
                    } else if (x < 0 && -x > leftWidth() / 2) {
                        smoothScrollTo(-leftWidth());
                    } else {
                        smoothScrollTo(0);
                    }
                } else if (isMenuOpen()) {
                    smoothCloseMenu();
                }
                return true;
            default:
                return true;
        }
    }

    public void smoothOpenRightMenu() {
        smoothScrollTo(rightWidth());
    }

    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    /** Closes at once (used when the row is bound to another item). */
    void closeMenuNow() {
        if (animator != null) {
            animator.cancel();
        }
        scrollTo(0, 0);
    }

    private void smoothScrollTo(int x) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }
}
