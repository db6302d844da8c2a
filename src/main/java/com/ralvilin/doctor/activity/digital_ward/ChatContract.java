package com.ralvilin.doctor.activity.digital_ward;

import android.support.v7.util.DiffUtil;

import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.base.MvpBase;

import java.util.List;

/**
 * The ward chat (a doctors' bed group, "DDA", or a patient's conversation with the medical team,
 * "DPA"): what the chat screen shows and what it asks of its presenter.
 */
public interface ChatContract {

    interface View extends MvpBase.BaseView {
        List<AdapterMsg> getMessages();

        void setMessages(List<AdapterMsg> list);

        void refreshMsgList(boolean scrollEnd, DiffUtil.DiffResult result);

        void showPatientInfo(Patient patient);

        void updateAttachmentProgress(AttachmentProgress progress);

        int getSourceType();

        void showOutOfMedicalTeam();

        void scrollToBottom();
    }

    interface Presenter extends MvpBase.Presenter<View> {
        Patient getPatient(String chatFrom, String conversationId);

        void loadConversation(String conversationId);

        void loadMessages(boolean scrollEnd);

        void sendText(String text, String extra);

        void sendVoice(String path, int seconds, String extra);

        void sendMedia(boolean original, List<String> images, List<String> videos);

        void resendMessage(AdapterMsg message);

        void openMedicalRecord();

        void createGroup();

        void startAVChat();
    }
}
