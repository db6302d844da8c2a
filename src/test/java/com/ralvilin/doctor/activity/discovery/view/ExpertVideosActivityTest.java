/*
 * Robolectric tests of expert-video playback, first from the video list and then by id alone. The
 * first test opens ExpertVideosActivity, taps a video and checks the player's intent extras. The
 * player asks for the mobile-data notice with startActivityForResult. The test confirms the notice
 * and feeds its result back to the player between pause and resume, as the platform would. It then
 * checks that loading ended, that the question list loaded and that the ask button opens the input
 * bar at phone size. The second test sets the active network to Wi-Fi, opens the player with only
 * an id and then switches videos through a new intent.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.activity.video_player.dialog.WifiDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expert videos from the server, played after the mobile-data notice, with the video's questions. */
@RunWith(RobolectricTestRunner.class)
public class ExpertVideosActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aListedVideoPlaysAfterTheDataNoticeWithItsQuestions() throws Exception {
    ExpertVideosActivity videos = Robolectric.buildActivity(ExpertVideosActivity.class).setup().get();
    TestSupport.settle(1500);
    ListView list = (ListView) videos.findViewById(R.id.lstItem);
    // With the header at position 0 and newest first, the count is 3.
    assertEquals(3, list.getAdapter().getCount()); // header + videos 502 and 501, newest first

    // Position 2 is the third adapter item: the header, then video 502, then video 501.
    list.performItemClick(null, 2, 2);
    Intent play = shadowOf(videos).getNextStartedActivity();
    assertEquals(SwitchScreenPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("501", play.getStringExtra("id"));
    // The list passes the owner's id together with the video id, so the player need not look it
    // up.
    assertEquals("21_2", play.getStringExtra("doctorAndHospitalId"));

    ActivityController<SwitchScreenPlayerActivity> controller = Robolectric.buildActivity(SwitchScreenPlayerActivity.class, play).setup();
    SwitchScreenPlayerActivity player = controller.get();
    TestSupport.settle(1500);
    // The notice is started for a result, so it appears in the for-result queue and not through
    // getNextStartedActivity.
    Intent notice = shadowOf(player).getNextStartedActivityForResult().intent;
    assertEquals(WifiDialogActivity.class.getName(), notice.getComponent().getClassName());
    WifiDialogActivity dialog = Robolectric.buildActivity(WifiDialogActivity.class, notice).setup().get();
    dialog.findViewById(R.id.btnOk).performClick();
    assertTrue(dialog.isFinishing());

    // onActivityResult arrives while the player is paused, so the result is delivered between
    // pause and resume as on a device. A result delivered while resumed would not match the real
    // lifecycle.
    controller.pause();
    shadowOf(player).receiveResult(notice, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    controller.resume();
    TestSupport.settle(1500);
    // pbLoad gone marks that loading finished after the notice was accepted.
    assertEquals(View.GONE, player.findViewById(R.id.pbLoad).getVisibility());
    RecyclerView questions = (RecyclerView) player.findViewById(R.id.lstItem);
    // One header plus the single question.
    assertEquals(2, questions.getAdapter().getItemCount()); // header + question 601

    // On a phone the questions have room under the video, and the ask button opens the input bar.
    TestSupport.phoneLayout(player);
    assertTrue(TestSupport.onScreen(questions));
    View ask = player.findViewById(R.id.btnCommitQuestion);
    assertTrue(TestSupport.onScreen(ask));
    ask.performClick();
    // The input bar appears only after the click, so the layout runs again before the on-screen
    // checks.
    TestSupport.phoneLayout(player);
    assertTrue(TestSupport.onScreen(player.findViewById(R.id.edtContent)));
    assertTrue(TestSupport.onScreen(player.findViewById(R.id.btnSend)));
  }

  @Test
  public void aVideoOpenedByItsIdAloneOnWifiIsFetchedAndPlayed() throws Exception {
    // Unlike the first test, which keeps Robolectric's default network, this test marks a
    // connected Wi-Fi network as active.
    ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Only "id" is given, with no owner id, so the player has to fetch the video's details itself.
    Intent play = new Intent(RuntimeEnvironment.getApplication(), SwitchScreenPlayerActivity.class).putExtra("id", "501");
    ActivityController<SwitchScreenPlayerActivity> controller = Robolectric.buildActivity(SwitchScreenPlayerActivity.class, play).setup();
    SwitchScreenPlayerActivity player = controller.get();
    TestSupport.settle(3000);
    assertEquals(View.GONE, player.findViewById(R.id.pbLoad).getVisibility());
    // The check fails only when the latest toast is the play-error text; no toast at all also
    // passes.
    assertNotEquals(player.getString(R.string.tips_video_play_error), ShadowToast.getTextOfLatestToast());

    // A new intent for another video plays that one.
    controller.pause().newIntent(new Intent(play).putExtra("id", "502")).resume();
    TestSupport.settle(3000);
    assertEquals("Reading an ECG in five minutes", ((TextView) player.findViewById(R.id.txtVideoName)).getText().toString());
  }
}
