// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer): the
// view a member's video is drawn in; with no media in the stand-in it stays a plain SurfaceView.
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AVChatSurfaceViewRenderer extends SurfaceView {
    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Inflated from a layout. */
    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
