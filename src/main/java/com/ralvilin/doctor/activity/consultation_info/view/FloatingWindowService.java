/*
 * Runs a service that shows a small draggable overlay window with a call-duration timer while the
 * video call screen is away. Each onStartCommand adds the overlay, starts a Timer that increments
 * and displays ConsultationState.callDuration, and registers with EventBus. Touches move the
 * overlay, while a short tap cancels the timer, removes the overlay and reopens AVChatActivity.
 * onDestroy unregisters from EventBus, cancels the timer and removes the overlay, and the removal
 * call tolerates a view that is already gone.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.utils.TimeFormatter;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloatingWindowService extends Service implements View.OnTouchListener {

    private WindowManager windowManager;
    /**
     * Kept as a field because onTouch changes x and y and passes it back to updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private View floatingView;
    private TextView timerText;
    private static Logger logger = LoggerFactory.getLogger(FloatingWindowService.class);

    /**
     * The down point tells a drag apart from a tap; the last point is compared against it when the
     * finger lifts.
     */
    private int lastRawX, lastRawY;
    private int downRawX, downRawY;

    /**
     * Set to null after cancel, so the next showFloatingWindow builds a new Timer; a cancelled
     * Timer cannot take new tasks.
     */
    private Timer timer;

    /**
     * 生成悬浮窗口
     */
    private void showFloatingWindow() {

        windowManager = (WindowManager) getSystemService( WINDOW_SERVICE );

        layoutParams = new WindowManager.LayoutParams();

        //设置window type
        layoutParams.type = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input and focus stay with the windows behind the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With START|TOP gravity, x and y are offsets from the top-left corner; the overlay starts
        // 30 px in from each edge.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 30;
        layoutParams.y = 30;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatingView = View.inflate( this, R.layout.layout_visual_telephone_floating_window, null );

        timerText = floatingView.findViewById( R.id.visual_tel_floating_timer );

        // The service itself handles dragging and tapping on the overlay.
        floatingView.setOnTouchListener( this );

        windowManager.addView(floatingView,layoutParams);

        if (timer == null) {
            timer = new java.util.Timer();
        }
        // Fires at once and then every 980 ms. The task runs on the Timer's thread, so the text
        // update is posted to the view's UI thread.
        timer.schedule( new TimerTask(){
            @Override
            public void run()
            {
                timerText.post( new Runnable() {
                    @Override
                    public void run() {
                        // The shared counter is incremented on each tick and formatted for
                        // display; its value persists in ConsultationState between overlay
                        // sessions.
                        timerText.setText( TimeFormatter.formatDuration( ConsultationState.callDuration++ ) );
                    }
                } );
            }
        }, 0, 980 );
    }

    /*
     * 移除悬浮窗口
     */
    private void removeFloatingWindow() {
        // The view field is never cleared, so this can run twice: once after a tap and again in
        // onDestroy. The catch absorbs the error from removing a view that is no longer attached.
        if ( floatingView != null ) {
            logger.debug( "removeWindowView" );
            try {
                windowManager.removeView( floatingView );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug( "FloatingWindowService --> onCreate" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.debug( "FloatingWindowService --> onDestroy" );

        // Pairs with the registration in onStartCommand.
        EventBus.getDefault().unregister( this );

        if ( timer != null ) timer.cancel();
        timer = null;
        removeFloatingWindow();
    }

    @Subscribe
    public void onEventMainThread( String event ) {
        logger.debug( "onEventMainThread  " + event );
        if ( TextUtils.equals( "OTHER_LOGIN", event ) ) {
            LoginTaskManager.getInstance().submitLeaveRoom();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        logger.debug( "onStartCommand" );
        showFloatingWindow();
        // The isRegistered check keeps repeated start commands from registering this service
        // twice.
        if ( !EventBus.getDefault().isRegistered( this ) )
            EventBus.getDefault().register( this );

        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        switch ( event.getAction() ) {
            // Both the down point and the last point start at the touch position, so a tap without
            // any move event counts as zero distance on release.
            case MotionEvent.ACTION_DOWN:
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                lastRawX = downRawX;
                lastRawY = downRawY;
                break;

            case MotionEvent.ACTION_MOVE:


                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                // Moves of 2 px or less on either axis from the down point are ignored, which
                // filters jitter during a tap.
                if ( Math.abs( (downRawX - lastRawX) ) > 2 || Math.abs( (downRawY - lastRawY) ) > 2 ) {
                    // Centers the overlay on the finger, using the measured size of the view.
                    layoutParams.x = (int) event.getRawX() - floatingView.getMeasuredWidth() / 2;
                    layoutParams.y = (int) event.getRawY() - floatingView.getMeasuredHeight() / 2;

                    //刷新悬浮窗口的位置
                    windowManager.updateViewLayout( floatingView, layoutParams );
                    // Returning true consumes the move once the overlay has been repositioned.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                logger.debug( downRawX + "," + downRawY + "  ***  " + lastRawX + " " + lastRawY );

                // A tap allows up to 10 px of travel on each axis. For example, a down at
                // (100,100) and an up at (108,95) count as a tap, while an up at (112,100) counts
                // as a drag.
                if ( Math.abs( (downRawX - lastRawX) ) > 10 || Math.abs( (downRawY - lastRawY) ) > 10 ) {
                    logger.debug( "移动" );
                    return true;
                } else {
                    logger.debug( "返回" );
                    // The timer is stopped before the overlay goes away, so no tick posts to a
                    // removed view.
                    if ( timer != null ) timer.cancel();
                    timer = null;
                    removeFloatingWindow();
                    Intent intent = new Intent( this, AVChatActivity.class );
                    // NEW_TASK is required because the activity is started from a service context.
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // Tells AVChatActivity that it is being reopened from the overlay.
                    intent.putExtra( "restore_from_floating_window", true );
                    this.startActivity( intent );
                    return false;
                }
            default:
        }
        return false;
    }
}
