/*
 * Base popup over a list of items. The constructor stores the content view, its context and the
 * items, then calls onPrepare with the extra params, initView and bindListeners, in that order.
 * These hooks run inside the superclass constructor, before any subclass field initialisers, so
 * they must not rely on such fields. dismiss calls onRelease before closing the window.
 */
package com.ralvilin.doctor.activity.check_picture.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * PopupWindow over a list of items. The constructor makes a touch outside the popup close it, then
 * runs the template steps onPrepare, initView and bindListeners.
 */
public abstract class BasePopupWindow<T> extends PopupWindow {
    protected View contentView;
    protected Context context;
    protected List<T> items;

    public BasePopupWindow(View contentView, int width, int height, boolean focusable, List<T> items, Object... params) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.items = items;

        // A transparent background is set along with outside touch so that a tap outside the popup
        // closes it.
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchable(true);
        setOutsideTouchable(true);

        onPrepare(params);
        initView();
        bindListeners();
    }

    @Override
    public void dismiss() {
        // PopupWindow also dismisses through this method on an outside tap, so onRelease runs on
        // every close, before the window is removed.
        onRelease();
        super.dismiss();
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    protected abstract void onPrepare(Object... params);

    public abstract void initView();

    public abstract void bindListeners();

    public abstract void onRelease();
}
