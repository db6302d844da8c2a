/*
 * Weex module whose callback opens a doctor's profile page. The doctor's own page opens when id +
 * "_" + hospitalId equals the signed-in profile's doctor id. Otherwise the other-doctor page opens
 * with a second bundle from _wrapBundle, which parses the departments JSON, takes the first
 * department and builds a serializable contact. Every step logs its exceptions instead of
 * throwing.
 */
package com.ralvilin.doctor.activity.main.weex;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntoDoctorPageModule extends WXModule {

    private static Logger logger = LoggerFactory.getLogger(IntoDoctorPageModule.class);

    /**
     * Example: id "123" and hospitalId "h9" give "123_h9"; if that equals the profile's doctor id,
     * the self page gets id "123" (the text before the first "_") and the profile's hospitalId.
     */
    private void _intoDoctorPage(String id, String name, String iconUrl, String hospitalId, String hospitalName, String depts) {
        logger.debug("Into doctor page.");
        try {
            DoctorInfo me = SessionManager.getUserProfile(App.getInstance());
            String saveId = id + "_" + hospitalId;
            if (me != null && saveId.equals(me.getDoctorId())) {
                Bundle b = new Bundle();
                // Only the part of the stored doctor id before its first underscore is passed on,
                // which undoes the id + "_" + hospitalId joining above.
                b.putString("id", me.getDoctorId().substring(0, me.getDoctorId().indexOf("_")));
                b.putString("hospitalId", me.getHospitalId());
                Intent intent = new Intent(App.getInstance(), SelfDoctorPageActivity.class);
                intent.putExtra("data", b);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            } else {
                Bundle b = new Bundle();
                b.putString("id", id);
                b.putString("hospitalId", hospitalId);
                Intent intent = new Intent(App.getInstance(), DoctorPageActivity.class);
                intent.putExtra("data", b);
                // "data" carries the ids the page needs, and "data_1" carries the invite fields
                // and the contact built from the JavaScript arguments.
                intent.putExtra("data_1", _wrapBundle(id, name, iconUrl, hospitalId, hospitalName, depts));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @SuppressWarnings("unchecked")
    private Bundle _wrapBundle(String id, String name, String iconurl, String hospitalId, String hospitalName, String depts) {
        Bundle b = new Bundle();
        b.putBoolean("is_new", true);
        try {
            StrBuilder sb = new StrBuilder();
            sb.append(hospitalId);
            sb.append("_");
            b.putString("inviteHospitalId", hospitalId);
            // The parsed result is cast to the department list type; the suppressed warning covers
            // this unchecked cast.
            List<DoctorInfoBean.BaseInfo> deptsArray = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(depts,
                    new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                    }.getType());
            // The "_ALL_DEPT" fallback is used when depts is null, the parse yields null or an
            // empty list, or the first element is null.
            if (depts != null && deptsArray != null && !deptsArray.isEmpty() && deptsArray.get(0) != null) {
                sb.append(deptsArray.get(0).id);
                b.putString("inviteDeptId", deptsArray.get(0).id);
            } else {
                sb.append("_ALL_DEPT");
                b.putString("inviteDeptId", "_ALL_DEPT");
            }
            sb.append("_");
            sb.append(id);
            b.putString("inviteDoctorId", id);
            b.putString("saveId", sb.toString());
            DoctorInfoBean contact = new DoctorInfoBean();
            contact.id = id;
            contact.name = name;
            contact.iconurl = iconurl;
            contact.depts = deptsArray;
            // BaseInfo is created through the contact instance (contact.new), the syntax for an
            // inner class that needs an enclosing object.
            contact.hospital = contact.new BaseInfo();
            contact.hospital.id = hospitalId;
            contact.hospital.name = hospitalName;
            b.putSerializable("contact", contact);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return b;
    }


    @JSMethod(uiThread = false)
    public void callback(String id, String name, String iconUrl, String hospitalId, String hospitalName, String depts) {
        logger.debug("Into doctor page callback.Id is {}.", id);
        try {
            // With no App instance there is no context to start an activity, so the call does
            // nothing.
            if (App.getInstance() != null) {
                _intoDoctorPage(id, name, iconUrl, hospitalId, hospitalName, depts);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


}
