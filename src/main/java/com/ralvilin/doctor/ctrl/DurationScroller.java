package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.widget.Scroller;

/**
 * Every scroll uses the duration from setDuration, 0 by default, whatever the caller asks for.
 */
public class DurationScroller   extends Scroller {

    private int duration = 0;  //差值器执行的最终时间
    public DurationScroller( Context context )
    {
        super( context );
    }

    public void setDuration( int duration )
    {
        this.duration = duration;
    }

    @Override
    public void startScroll( int nStartX, int nStartY, int nDx, int nDy )
    {
        // The short form also uses the fixed duration instead of the Scroller default.
        super.startScroll( nStartX, nStartY, nDx, nDy, duration );
    }

    /**
     * @param nStartX 开始滑动的点x坐标
     * @param nStartY 开始滑动的点Y坐标
     * @param nDx     x方向上的偏移
     * @param nDy     y方向上的偏移
     * @param nDuration 忽略，始终使用 setDuration 设置的时长。
     */
    @Override
    public void startScroll( int nStartX, int nStartY, int nDx, int nDy,
                             int nDuration )
    {
        super.startScroll( nStartX, nStartY, nDx, nDy, this.duration );
    }
}
