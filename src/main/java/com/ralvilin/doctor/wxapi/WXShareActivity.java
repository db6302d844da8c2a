/*
 * Lets the user share a video record as a WeChat web page, either to a chat or to the timeline.
 * onCreate starts loading the record's icon as a 50×50 thumbnail. Each button tap checks that
 * WeChat and the network are ready, builds the message from the record passed in the intent, sends
 * it, and closes the page. The thumbnail is attached only if it has finished loading by the time
 * of the tap.
 */
package com.ralvilin.doctor.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * 微信分享页面
 *
 */
public class WXShareActivity extends BaseActivity implements View.OnClickListener {

    private IWXAPI wxApi;
    /**
     * Written by the image callback and read in onClick. It stays null if loading fails or is
     * still running when the user taps.
     */
    private Bitmap thumbBitmap;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_wx_share_activity;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void finish() {
        // Every close plays the exit animation, including closes from a tap outside the buttons
        // and from the end of a share.
        super.finish();
        overridePendingTransition(R.anim.record_activity_in, R.anim.record_activity_out);
    }

    @Override
    public void onClick(View view) {
        // Any click other than the timeline button counts as a chat share. Only the timeline
        // button, wx_share_circle, selects the timeline.
        final boolean isWXFriendScene = view.getId() == R.id.wx_share_friend || (view.getId() != R.id.wx_share_circle && true);
        try {
            if (!checkWxReady()) {
                return;
            }

            // The share URL must be non-empty. The video name becomes the title.
            ContactRecord entity = (ContactRecord) getIntent().getSerializableExtra("video_entity");
            //判空保护
            if (entity == null || TextUtils.isEmpty(entity.getShareUrl())) {
                Toast.makeText(WXShareActivity.this, "分享信息生成失败", Toast.LENGTH_LONG).show();
            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = entity.getShareUrl();

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = entity.getName();

                List<DoctorInfoBean.BaseInfo> infos = null;
                try {
                    // depts holds a JSON list of BaseInfo. A parse failure is printed, and the
                    // name is then left out of the description.
                    infos = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(entity.getDepts(), (new com.google.gson.reflect.TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                    }).getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For example, doctor name "A", hospital name "B" and first department name "C"
                // give "主讲人:A BC". The department name follows the hospital name with no space.
                msg.description = "主讲人:" + entity.getDoctorName() + " " + entity.getHospitalName() + (infos != null && !infos.isEmpty() ? infos.get(0).name : "");

                //赋值预先获取的图片
                if (thumbBitmap != null) {
                    msg.setThumbImage(thumbBitmap);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // WXSceneSession sends the page to a chat, and WXSceneTimeline posts it to the
                // timeline.
                req.scene = isWXFriendScene ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        // The page closes after each tap, whether the share was sent, refused by checkWxReady, or
        // failed.
        finish();
    }

    /**
     * 初始化必要参数
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.record_click_activity_in, R.anim.record_click_activity_out);

        findViewById(R.id.wx_share_friend).setOnClickListener(this);
        findViewById(R.id.wx_share_circle).setOnClickListener(this);

        //预先获取图片
        try {
            // This starts loading the video's icon as soon as the page opens. A failure here
            // only means sharing without a thumbnail.
            ContactRecord entity = (ContactRecord) getIntent().getSerializableExtra("video_entity");
            if (entity != null) {
                Glide.with(this).load(entity.getIconUrl())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(50, 50) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {

                                thumbBitmap = bitmap;
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by the two buttons close the page.
        finish();
        return true;
    }

    /**
     * 构建分享唯一标志
     *
     * @param type 分享类型
     * @return 分享类型+毫秒
     */
    private String buildTransaction(final String type) {
        // Gives each request a unique id from the type plus the current millisecond count, for
        // example "webpage" followed by that count. With a null type, only the count is used.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 检测微信分享注册成功，并且提供必要用户反馈
     *
     * @return 准备就绪则为true，否则toast给用户反馈并返回false
     */
    private boolean checkWxReady() {
        // The API is created on first use, on the first tap rather than in onCreate. It uses the
        // same app-tag mapping as WXEntryActivity, with the primary id as the default.
        if (wxApi == null) {
            String appId;
            switch (SessionManager.getAppTag()) {
                case "ucom":
                    appId = SessionManager.wxAppIdTertiary;
                    break;
                case "xxy":
                    appId = SessionManager.wxAppIdSecondary;
                    break;
                default:
                    appId = SessionManager.wxAppIdPrimary;
                    break;
            }
            wxApi = WXAPIFactory.createWXAPI(WXShareActivity.this, appId);
            wxApi.registerApp(appId);
        }

        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.tips_install_wx), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!KyUtils.networkStatusOK(this)) {
            logger.error("Network error.");
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
