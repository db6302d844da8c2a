/*
 * Activity that, each time it resumes, rebroadcasts an Intent handed to it as a Parcelable extra
 * and then closes itself 200 ms later; the overrides supply its layout id and itself to
 * BaseActivity.
 */
package com.ralvilin.doctor.activity.conversation.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

public class TransparentActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.layout_transparent_activity;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is absent nothing is sent, but the delayed finish below still runs.
            Intent t = intent.getParcelableExtra("yunxin_wake_up_transparent_activity");
            if (t != null) {
                Log.d("TransparentActivity", t.getAction());
                sendBroadcast(t);
            }
        }
        // new Handler() binds to the calling thread's Looper, the main thread here, so finish()
        // runs there after 200 ms; each resume schedules another finish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }
}
