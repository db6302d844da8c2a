/*
 * Checks ConversationDiffCallback.areContentsTheSame on two-row lists where row 0 is a tip and row
 * 1 is a text message with id m1. A change in the message's status alone, from sending to fail,
 * must count as different content so the row is bound again, while identical rows count as the
 * same.
 */
package com.ralvilin.doctor.activity.consultation_info.helper;

import com.ralvilin.doctor.activity.conversation.bean.Message2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chat list's diff decides which rows are bound again after a reload from the database. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDiffCallbackTest {

  @Test
  public void aTextShownAsSendingThatThenFailsIsBoundAgainSoItsResendMarkShows() {
    Message2 tip = new Message2().setMsgType("tip");
    Message2 sending = new Message2().setMsgId("m1").setMsgType("text").setStatus("sending");
    Message2 failed = new Message2().setMsgId("m1").setMsgType("text").setStatus("fail");
    // The id and type match and only the status differs, yet the contents must compare as
    // different.
    assertFalse(new ConversationDiffCallback(Arrays.asList(tip, sending), Arrays.asList(tip, failed)).areContentsTheSame(1, 1));
    assertTrue(new ConversationDiffCallback(Arrays.asList(tip, sending), Arrays.asList(tip, sending)).areContentsTheSame(1, 1));
  }
}
