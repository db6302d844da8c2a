package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports the soft keyboard showing and hiding, judged from its own height
 * changes (the window resizes for the keyboard).
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    private boolean hasInit = false;
    private boolean hasKeyboard = false;
    private int maxHeight = 0;
    private OnKeyboardStateChangedListener listener;

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!hasInit) {
            hasInit = true;
            maxHeight = b;
            if (listener != null) {
                listener.onKeyboardStateChanged(KEYBOARD_STATE_INIT);
            }
        } else {
            maxHeight = Math.max(maxHeight, b);
        }
        if (hasInit && maxHeight > b) {
            hasKeyboard = true;
            if (listener != null) {
                listener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
            }
        }
        if (hasInit && hasKeyboard && maxHeight == b) {
            hasKeyboard = false;
            if (listener != null) {
                listener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
            }
        }
    }
}
