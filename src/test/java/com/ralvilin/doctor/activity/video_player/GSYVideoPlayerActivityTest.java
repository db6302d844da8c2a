/*
 * Opens the video players. By id, the player loads the video's URL, info text and question list
 * from the server, and the test checks that the ask box appears only after its button is tapped
 * and that the full-screen button toggles both layout and window flag. Video 502 belongs to the
 * signed-in doctor and must hide the ask button. The plain full-screen player takes its URL
 * straight from an intent extra.
 */
package com.ralvilin.doctor.activity.video_player;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The alternative players, opened by video id or by a ready URL. */
@RunWith(RobolectricTestRunner.class)
public class GSYVideoPlayerActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aVideoOpenedByIdLoadsItsInfoAndQuestions() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), GSYVideoPlayerActivity.class).putExtra("id", "501");
    GSYVideoPlayerActivity player = Robolectric.buildActivity(GSYVideoPlayerActivity.class, open).setup().get();
    TestSupport.settle(1500);

    StandardGSYVideoPlayer video = (StandardGSYVideoPlayer) player.findViewById(R.id.video_player);
    // The URL doubles as the failure message, so a failure shows what the player got. Only its
    // ending is fixed.
    assertTrue(video.getUrl(), video.getUrl().endsWith("valve-repair.mp4"));
    RecyclerView questions = (RecyclerView) player.findViewById(R.id.lstItem);
    assertEquals(2, questions.getAdapter().getItemCount()); // header + question 601
    assertTrue(((TextView) player.findViewById(R.id.txtInfo)).getText().toString().contains("Mitral valve repair"));
    // At phone size "Ask a question" shows and the question box stays hidden until it is tapped.
    TestSupport.phoneLayout(player);
    assertTrue(TestSupport.onScreen(player.findViewById(R.id.btnCommitQuestion)));
    // isShown is false while the view or any parent is not visible, so this holds until the ask
    // button is tapped.
    assertFalse(player.findViewById(R.id.edtContent).isShown());
    player.findViewById(R.id.btnCommitQuestion).performClick();
    // Layout is run again after the tap so that onScreen sees the newly shown box and send button.
    TestSupport.phoneLayout(player);
    assertTrue(TestSupport.onScreen(player.findViewById(R.id.edtContent)) && TestSupport.onScreen(player.findViewById(R.id.btnSend)));

    // The player's full-screen button fills the screen with the video; a second tap leaves full screen.
    View full = video.getFullscreenButton();
    full.performClick();
    TestSupport.phoneLayout(player);
    // In full screen the video covers the page, so the send button is no longer on screen.
    assertFalse(TestSupport.onScreen(player.findViewById(R.id.btnSend)));
    full.performClick();
    TestSupport.phoneLayout(player);
    assertTrue(TestSupport.onScreen(player.findViewById(R.id.btnSend)));
    // Leaving full screen must also clear FLAG_FULLSCREEN on the window, not only restore the
    // layout.
    assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Test
  public void theOwnerOfAVideoCannotAskOnIt() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), GSYVideoPlayerActivity.class).putExtra("id", "502");
    GSYVideoPlayerActivity player = Robolectric.buildActivity(GSYVideoPlayerActivity.class, open).setup().get();
    TestSupport.settle(1500);

    // 502 is the signed-in doctor's own video (11_1).
    assertTrue(((TextView) player.findViewById(R.id.txtInfo)).getText().toString().contains("Reading an ECG"));
    // The button still exists in the layout, but it must not be shown for the owner's own video.
    assertFalse(player.findViewById(R.id.btnCommitQuestion).isShown());
  }

  @Test
  public void theFullScreenPlayerGetsTheUrlExtra() {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
        .putExtra("videoUrl", "https://example.org/v.mp4").putExtra("name", "ECG");
    VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
    StandardGSYVideoPlayer video = (StandardGSYVideoPlayer) player.findViewById(R.id.videoPlayer);
    // No settle is needed, because the URL is expected straight from the videoUrl extra with
    // nothing fetched.
    assertEquals("https://example.org/v.mp4", video.getUrl());
  }
}
