/*
 * Drives the add-contact screen. Button clicks open either the user's own QR code or a QR scanner,
 * and the scan result comes back through onActivityResult. A scanned link on an accepted domain
 * whose path starts with "/af" is fetched on a worker thread and opens a doctor page. Other links
 * on those domains open in a web view, and anything else is shown as a toast. It also keeps a
 * per-user list of friend applications in preferences: fetchFriendApplies merges server results
 * into that list, and getNewApplyList reads it back.
 */
package com.ralvilin.doctor.activity.contacts.consultation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.NoTitlebarUrlActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.AddContactMainActivity;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.contacts.view.ScanQRActivity;
import com.ralvilin.doctor.activity.contacts.view.ShowMyQRDialogActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the owning activity.
 */
public class AddContactPresenter {


    private static Logger logger = LoggerFactory.getLogger(AddContactPresenter.class);

    /**
     * Every screen launch, toast, progress dialog and handler message in this presenter goes
     * through this activity.
     */
    private AddContactMainActivity activity;

    public AddContactPresenter(AddContactMainActivity act) {
        activity = act;

    }

    /**
     * Builds the extras for inviting the given doctor, including a composite saveId of hospital
     * id, department id and doctor id joined by "_". The bean's hospital must be non-null. Only
     * the first department is used.
     */
    private Bundle buildInviteBundle(DoctorInfoBean bean) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new", true);
        StrBuilder saveIdBuilder = new StrBuilder();

        saveIdBuilder.append(bean.hospital.id);
        saveIdBuilder.append("_");
        bundle.putString("inviteHospitalId", bean.hospital.id);
        if (bean.depts != null && bean.depts.size() > 0) {
            saveIdBuilder.append(bean.depts.get(0).id);
            bundle.putString("inviteDeptId", bean.depts.get(0).id);
        } else {
            // With no departments the marker is appended after the separator, giving a double
            // underscore: hospital "h1" and doctor "7" give "h1__ALL_DELT_7", while department
            // "d2" would give "h1_d2_7".
            saveIdBuilder.append("_ALL_DELT");
            bundle.putString("inviteDeptId", "_ALL_DELT");
        }
        saveIdBuilder.append("_");
        saveIdBuilder.append(bean.id); //doctor id
        bundle.putString("inviteDoctorId", bean.id);
        bundle.putString("saveId", saveIdBuilder.toString());
        bundle.putSerializable("contact", bean);
        return bundle;
    }


    /**
     * Sorts a scanned string into three outcomes: fetch doctor info, open a web page, or show the
     * raw text as a toast.
     */
    private void handleScanResult(Intent data) {
        String result = data.getStringExtra("scan_qr_result_str");

        // 如果扫描内容是一个 url
        if (!TextUtils.isEmpty(result)) {
            if (result.startsWith("https://") || result.startsWith("http://")) {
                // Skips past the scheme; the host then ends at the first '/', '?', '#' or '\\', or
                // at the end of the string if none occurs.
                int i = result.indexOf("://") + 3;
                String tmp = result.substring(i);
                int end = tmp.length();
                for (char c : new char[]{'/', '?', '#', '\\'}) {
                    int idx = tmp.indexOf(c);
                    if (idx >= 0 && idx < end) {
                        end = idx;
                    }
                }
                String domain = tmp.substring(0, end);
                // Requires a subdomain, because a bare host equal to either suffix without the
                // leading dot does not match.
                if (domain.endsWith(".doc-portal.example") || domain.endsWith(".clinic-net.example")) {
                    String path = result.substring(i + domain.length());
                    if (path.startsWith("/af")) {
                        fetchDoctorInfo(result);
                    } else {
                        Intent intent = new Intent(activity, NoTitlebarUrlActivity.class);
                        intent.putExtra("url", result);

                        activity.startActivity(intent);
                    }
                } else {
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog, then does a blocking GET on a new thread. Depending on the response
     * it opens the doctor page in full-friend or info-only mode, or hands the URL back to the
     * activity.
     */
    private void fetchDoctorInfo(final String url) {
        logger.debug("尝试获取医生信息 -----");
        activity.showProgressDialog(activity.getString(R.string.load_tips_handler));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs synchronously, which is why the whole request and parse sit inside the
                // Runnable rather than on the calling thread.
                String json = HttpRequester.requestString(activity, "get", url, new HashMap<String, String>(), activity.messageHandler);
                logger.debug("json result --> " + json);

                try {
                    BaseJsonBean<ContactBeanWrapper> jsonBean = JsonUtils2.fromJson(json, new TypeToken<BaseJsonBean<ContactBeanWrapper>>() {
                    }.getType());

                    if (jsonBean != null) {
                        if (jsonBean.code == 0 && jsonBean.data != null) {
                            // A success response whose data lacks doctorInfo throws here and ends
                            // in the catch block below.
                            if(jsonBean.data.doctorInfo.isFriend) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", jsonBean.data.doctorInfo.id);
                                bundle.putString("hospitalId", jsonBean.data.doctorInfo.hospital.id);

                                Intent intent = new Intent(activity, DoctorPageActivity.class);
                                intent.putExtra("data", bundle);
                                // A friend's page gets two bundles: "data" carries only the id and
                                // hospital id, and "data_1" carries the full invite extras from
                                // buildInviteBundle.
                                intent.putExtra("data_1", buildInviteBundle(jsonBean.data.doctorInfo));
                                activity.startActivity(intent);
                                activity.dismissProgressDialog();
                            } else {
                                // not a friend, just show info
                                Intent intent = new Intent(activity, DoctorPageActivity.class);
                                intent.putExtra("just_show_info", true);
                                // The whole bean travels as an extra, so DoctorInfoBean must stay
                                // Serializable, as buildInviteBundle's putSerializable also
                                // assumes.
                                intent.putExtra("just_show_ENTITY", jsonBean.data.doctorInfo);
                                intent.putExtra("show_add_friend_btn", true);
                                activity.startActivity(intent);
                                activity.dismissProgressDialog();
                            }
                        } else {  // not success, hand the url to the activity's handler
                            // A nonzero code or missing data sends the original URL as the message
                            // object under what 11223343.
                            activity.handler.sendMessage(activity.handler.obtainMessage(11223343, url));
                            activity.dismissProgressDialog();
                        }
                    } else {
                        activity.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    // This path does not dismiss the progress dialog here; it only posts empty
                    // message 1002 to messageHandler.
                    activity.messageHandler.sendEmptyMessage(1002);
                    logger.error("解析失败", e);
                }
            }
        };

        // A fresh thread per scan; nothing stops two fetches from overlapping if scans arrive
        // quickly.
        new Thread(runnable).start();
    }

    private void openMyQRDialog() {
        Intent intent = new Intent(activity, ShowMyQRDialogActivity.class);
        activity.startActivity(intent);
    }

    private void openScanQR() {
        Intent intent = new Intent(activity, ScanQRActivity.class);
        // The request code 11223344 must match the check in onActivityResult, or scan results are
        // ignored.
        activity.startActivityForResult(intent, 11223344);
    }


    /**
     * Always returns a non-null list. A missing key reads as "", and a null or empty parse result
     * is replaced by a new ArrayList.
     */
    public List<DoctorInfoBean> getNewApplyList() {
        String tmp = (String) SpUtils.get(activity,
                SessionManager.userId + "_sp_key_new_apply", "");

        List<DoctorInfoBean> newApplies = JsonUtils2.fromJson(tmp,
                new TypeToken<List<DoctorInfoBean>>() {
                }.getType());

        if (newApplies == null || newApplies.isEmpty()) {
            newApplies = new ArrayList<>();
        }

        return newApplies;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scanner that returns no Intent is ignored.
        if (11223344 == requestCode && data != null) {
            handleScanResult(data);
        }
    }


    /**
     * Does nothing unless the session's checkStatus is "PASS_CHECK". On success it updates the
     * stored apply list and then notifies the caller's handler.
     */
    public void fetchFriendApplies(final Handler handler) {
        if (!"PASS_CHECK".equals(SessionManager.checkStatus)) {
            return;
        }

        logger.debug("尝试获取好友申请列表 -----");

        String url = "https://api.clinic-net.example/app/user/get-friends-apply";
        HttpClient2.request(activity, url, new ResponseCallback(activity) {
            // Assumes bean.friends is non-null; both the copy and the merge loops iterate it.
            public void handleFriendApplies(ContactBeanWrapper bean) {
                // 清除数显
                SessionManager.getSharedPrefs(activity).edit().putInt("jpush_add_friend_count", 0).apply();

                List<DoctorInfoBean> tmpSysFriendList;
                String tmp = (String) SpUtils.get(activity,
                        SessionManager.userId + "_sp_key_new_apply", "");
                tmpSysFriendList = JsonUtils2.fromJson(tmp, new TypeToken<List<DoctorInfoBean>>() {
                }.getType());

                // With nothing stored, the server list is copied into a new ArrayList so later
                // edits don't touch bean.friends.
                if (tmpSysFriendList == null || tmpSysFriendList.isEmpty()) {
                    tmpSysFriendList = new ArrayList<>(bean.friends);
                } else {
                    for (DoctorInfoBean entity : bean.friends) {
                        // Matching relies on DoctorInfoBean.equals, so existing entries keep their
                        // stored state and only unseen ones are appended.
                        if (!tmpSysFriendList.contains(entity)) {
                            tmpSysFriendList.add(entity);
                        }
                    }

                    // drop stored applies that were not agreed and are no longer returned by the server
                    Iterator<DoctorInfoBean> iterator = tmpSysFriendList.iterator();
                    while (iterator.hasNext()) {
                        DoctorInfoBean tmpBean = iterator.next();
                        // Example: stored [A(NOT_AGREE), B] and server [C] become [A, B, C] after
                        // the merge and [B, C] after this loop. A NOT_AGREE entry the server still
                        // returns stays.
                        if (TextUtils.equals(tmpBean.relativeStatus, "NOT_AGREE") && !bean.friends.contains(tmpBean)) {
                            iterator.remove();
                        }
                    }
                }

                // Writes under the same per-user key that getNewApplyList reads, then signals the
                // handler with what 1122334411 only after the save.
                SpUtils.put(activity, SessionManager.userId + "_sp_key_new_apply", JsonUtils2.toJson(tmpSysFriendList));
                handler.sendEmptyMessage(1122334411);
            }

            @Override
            public void onSuccess(Object data) {
                handleFriendApplies((ContactBeanWrapper) data);
            }
        });
    }


    /**
     * Only the two header rows are handled; other view ids fall through with no effect.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contact_main_header_rl_my_QR:
                // 查看我的二维码
                openMyQRDialog();
                break;
            case R.id.add_contact_main_header_rl_scan_QR:
                // 去扫描二维码
                openScanQR();
                break;
        }
    }
}
