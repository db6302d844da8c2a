/*
 * Routes instant-messaging SDK events posted on the EventBus to app broadcasts or to the chat and
 * push handlers. Attachment progress is rebroadcast as a refresh intent. Incoming messages are
 * split by type: custom messages that carry a remote extension go to PushDispatcher, while text,
 * image, audio and video messages go to ChatEventHandler. Status changes of media messages also go
 * to ChatEventHandler. Custom notifications are parsed as ThroughPush JSON and either dispatched
 * as a pass-through push or handled as a tip. The @Subscribe methods only run on an object
 * registered with the EventBus, and getInstance supplies one shared instance for that.
 */
package com.ralvilin.doctor.activity.conversation.receive;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.garlatro.yunxinkit.event.AttachmentProgressEvent;
import com.garlatro.yunxinkit.event.CustomNotificationEvent;
import com.garlatro.yunxinkit.event.IncomingMessageEvent;
import com.garlatro.yunxinkit.event.MessageStatusEvent;
import com.ralvilin.doctor.activity.conversation.bean.PushType;
import com.ralvilin.doctor.activity.conversation.bean.ThroughPush;
import com.ralvilin.doctor.activity.conversation.push.ChatEventHandler;
import com.ralvilin.doctor.activity.conversation.push.PushDispatcher;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImEventBusHandler {
    private static Logger LOG = LoggerFactory.getLogger(ImEventBusHandler.class);

    /**
     * Holds the one shared handler, created on the first getInstance call.
     */
    private static ImEventBusHandler instance = null;

    private ImEventBusHandler() {
    }

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists. The
     * inner test, run under the class lock, stops two threads that both saw null from each
     * creating an instance.
     */
    public static ImEventBusHandler getInstance() {
        if (instance == null) {
            synchronized (ImEventBusHandler.class) {
                if (instance == null) {
                    instance = new ImEventBusHandler();
                }
            }
        }
        return instance;
    }


    @Subscribe
    public void onEventMainThread(final AttachmentProgressEvent event) {

        final Bundle data = new Bundle();
        // Follows the layout read by the receivers in this package: a Bundle under the "data"
        // extra, holding a "message" key and a "type" key, here set to "yun".
        data.putSerializable("message", event.progress);
        data.putString("type", "yun");
        Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_ATTACH_PROGRESS);
        intent.putExtra("data", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        YunXinManager.getContext().sendBroadcast(intent);
    }


    @Subscribe
    public void onEventMainThread(IncomingMessageEvent event) {
        final IMMessage message = event.message;
        if (message == null) {
            LOG.debug("IMMessage is null.");
            return;
        }
        MsgTypeEnum msgType = message.getMsgType();
        // A custom message without a remote extension is dropped silently. Only one that carries
        // an extension is treated as a pass-through push.
        if(msgType == MsgTypeEnum.custom){
            //自定义消息
            if(message.getRemoteExtension() != null){//透传消息
                PushDispatcher.dispatchYunXinMessage(event);
            }
        }else{//普通消息
            // Only these four ordinary types reach the chat handler. Any other type is just
            // logged.
            if(MsgTypeEnum.text == msgType
                    || MsgTypeEnum.image == msgType
                    || MsgTypeEnum.audio == msgType
                    || MsgTypeEnum.video == msgType){

                ChatEventHandler.onRemoteMessage(event);
            }else{
                LOG.debug("IMMessage is unknow");
            }
        }
    }


    @Subscribe
    public void onEventMainThread(MessageStatusEvent event) {
        final IMMessage message = event.message;
        if (message == null) {
            LOG.debug("MsgStatusEvent IMMessage is null.");
            return;
        }
        
        // Only audio, image and video status changes are forwarded, the types that have
        // attachments. Text and all other types are only logged.
        if(MsgTypeEnum.audio == message.getMsgType()
                || MsgTypeEnum.image == message.getMsgType()
                || MsgTypeEnum.video == message.getMsgType()){

            ChatEventHandler.onRemoteAttachMessage(event);
        }else{
            LOG.debug("MsgStatusEvent IMMessage is null.");
        }

    }


    @Subscribe
    public void onEventMainThread(CustomNotificationEvent event) {
        ThroughPush throughPush = null;
        // A null notification or one with empty content is ignored entirely. It is neither
        // dispatched nor shown as a tip.
        if(event.notification != null &&
                !TextUtils.isEmpty(event.notification.getContent())){
            // A parse failure is caught and leaves throughPush null, so malformed or non-JSON
            // content falls through to the tip branch.
            try{
                throughPush = JsonUtils2.fromJson(event.notification.getContent(), ThroughPush.class);
            }catch(Exception e){
                e.printStackTrace();
            }

            // The type field is compared as a string with the string form of the PushType
            // constant. Anything else, including a failed parse, is handled as a tip message.
            if(throughPush != null && throughPush.type.equals(String.valueOf(PushType.CUSTOM_MSG_THROUGH_PUSH))){
                PushDispatcher.dispatchThroughPush(throughPush.content);
            }else{
                ChatEventHandler.onTipMessage(event);
            }
        }
    }
}
