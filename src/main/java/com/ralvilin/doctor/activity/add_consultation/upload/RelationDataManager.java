/*
 * Fetches the signed-in doctor's consultation and contact relations from the server and then loads
 * the doctors of each related hospital. A relations response is posted on the EventBus and cached
 * as JSON in shared preferences; then, for each hospital not yet recorded as loaded, a
 * per-hospital request runs. Each per-hospital response is posted, its id is appended to a
 * persisted comma-separated list of loaded ids, and its hospital and flattened doctor list go into
 * the session data manager's caches. Static flags and per-instance lists stop duplicate requests
 * while earlier ones are in flight. The consultation and contact paths mirror each other and
 * differ only in endpoint, keys and the boolean that marks contact data.
 */
package com.ralvilin.doctor.activity.add_consultation.upload;

import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.DepartmentWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalBaseInfo;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理医生关系数据
 */
public class RelationDataManager {
    private static final Logger LOG = LoggerFactory.getLogger(RelationDataManager.class);
    /**
     * Suffixes prefixed with the user id to form the preference keys under which each relations
     * response is stored as JSON.
     */
    public static String CONSULTATION_RELATION_KEY = "_consultation_relation_data";
    public static String CONTACT_RELATION_KEY = "_contact_relation_data";

    /**
     * Private, so getInstance is the only way to create an instance.
     */
    private RelationDataManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock makes sure only one thread creates it.
     */
    public static RelationDataManager getInstance() {
        if (instance == null) {
            synchronized (RelationDataManager.class) {
                if (instance == null) {
                    instance = new RelationDataManager();
                }
            }
        }
        return instance;
    }

    private static volatile RelationDataManager instance = null;
    /**
     * These flags are static, so they are shared by every instance and are not reset by clear(),
     * which only drops the instance.
     */
    private static boolean consultationLoading = false, contactLoading = false;

    /**
     * Keys are built from SessionManager.userId when the instance is constructed, which is why
     * clear() drops the instance: the next getInstance rebuilds the keys and reloads the loaded-id
     * lists for whoever is then signed in.
     */
    private String contactHospitalKey = SessionManager.userId + "_sp_key_loaded_contact_hospital_id";
    private String consultationHospitalKey = SessionManager.userId + "_sp_key_loaded_consultation_hospital_id";

    /**
     * 用于判断加载过的联系人，会诊数据
     */
    private String loadedContactHospitalIds = (String) SpUtils.get(App.getInstance(), contactHospitalKey, ""),
            loadedConsultationHospitalIds = (String) SpUtils.get(App.getInstance(), consultationHospitalKey, "");

    /**
     * 正在请求中的数据
     */
    private List<String> contactRequesting = new ArrayList<>(), consultationRequesting = new ArrayList<>();


    /**
     * 加载会诊关系下的所有医院以及医生数据
     */
    public void loadConsultationData(final BaseActivity activity) {
        LOG.debug("getConsultationData start");
        // Skips the call while a consultation relations request is pending, or when the session's
        // check status is not "PASS_CHECK".
        if (consultationLoading || !"PASS_CHECK".equals(SessionManager.checkStatus)) {
            LOG.debug("getConsultationData end but do nothing");
            return;
        }
        // The flag is set before the asynchronous request and cleared in both callbacks, so
        // overlapping calls are ignored until a response arrives.
        consultationLoading = true;
        HttpClient2.request(App.getInstance(), "https://api.clinic-service.example/app/consultation/relations", new ResponseCallback<ConsultationRelationsWrapper>(activity) {
            @Override
            public void onSuccess(ConsultationRelationsWrapper response) {
                // Marks the shared wrapper type as consultation data so that EventBus subscribers
                // can tell it apart from contact relations.
                response.contactData = false;
                EventBus.getDefault().post(response);
                SpUtils.put(App.getInstance(), SessionManager.userId + CONSULTATION_RELATION_KEY, JsonUtils2.toJson(response));
                if (response.relation != null) {
                    for (HospitalBaseInfo item : response.relation) {
                        // Only hospitals missing from the persisted loaded list are fetched
                        // automatically; ones already loaded rely on their cached data.
                        if (!containsId(loadedConsultationHospitalIds.split(","), item.hospitalId)) {
                            LOG.debug("主动加载会诊关系医院数据id:{},name:{}", item.hospitalId, item.hospitalName);
                            loadConsultationDoctor(item.hospitalId, activity);
                        } else {
                            LOG.debug("已经主动加载过会诊关系医院数据id:{},name:{}", item.hospitalId, item.hospitalName);
                        }
                    }
                }
                // Cleared only after the per-hospital requests have been issued; they run
                // asynchronously and are guarded by their own in-flight list.
                consultationLoading = false;
                LOG.debug("getConsultationData finish");
            }

            @Override
            public void onFailure(int code) {
                consultationLoading = false;
                LOG.debug("getConsultationData fail");
            }
        });
    }


    /**
     * Fetches one hospital's consultation doctors. It always requests unless that hospital is
     * already in flight; the loaded-id list gates only the automatic calls from
     * loadConsultationData.
     */
    public void loadConsultationDoctor(final String hospitalId, final BaseActivity activity) {
        LOG.debug("getConsultationDoctor《{}》 start", hospitalId);

        // The in-flight list holds each hospital id at most once, so repeated calls for the same
        // hospital collapse into one request.
        if(consultationRequesting.contains(hospitalId)) {
            LOG.debug("getConsultationDoctor《{}》 end but do nothing", hospitalId);
            return;
        }
        consultationRequesting.add(hospitalId);

        HttpClient2.request(App.getInstance(), "https://api.clinic-service.example/app/consultation/relations/list", new ParamsBuilder().put("hospitalId", hospitalId).getParams(), new ResponseCallback<HospitalWrapper>(activity) {
            @Override
            public void onSuccess(HospitalWrapper response) {
                // Removed at the start of both callbacks, so a later call can request this
                // hospital again.
                consultationRequesting.remove(hospitalId);
                response.contactData = false;
                EventBus.getDefault().post(response);
                if (!containsId(loadedConsultationHospitalIds.split(","), hospitalId)) {
                    // Each id is appended after a comma, so the persisted string grows like ",A"
                    // and then ",A,B"; the containsId check above keeps an id from being added
                    // twice.
                    loadedConsultationHospitalIds = new StringBuilder(loadedConsultationHospitalIds).append(",").append(hospitalId).toString();
                    SpUtils.put(App.getInstance(), consultationHospitalKey, loadedConsultationHospitalIds);
                }
                // The false flag files the hospital JSON and doctors under consultation data; the
                // contact path passes true.
                SessionManager.getDataManager().getHospitalCache().addOrUpdate(false, hospitalId, JsonUtils2.toJson(response.hospital));
                List<DoctorInfoBean> allDoctors = new ArrayList<>();
                // Doctors from every department are flattened into one list, which replaces the
                // cached doctors for this hospital instead of being merged with them.
                for (DepartmentWrapper dwp : response.hospital.depts) {
                    allDoctors.addAll(DepartmentWrapper.unpack(dwp));
                }
                LOG.debug("getConsultationDoctor《{}》 finish",hospitalId);
                SessionManager.getDataManager().getDoctorCache().replaceDoctors(false, hospitalId, allDoctors);
            }

            @Override
            public void onFailure(int code) {
                consultationRequesting.remove(hospitalId);
                LOG.debug("getConsultationDoctor《{}》 fail code:{}", hospitalId, code);

            }
        });
    }
    /**
     * Linear exact-match scan over the split id list; a null value just returns false, because
     * equals on each element returns false for null.
     */
    private static boolean containsId(String[] array, String value) {
        boolean result = false;
        for (String item : array) {
            if (item.equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes the two persisted loaded-id keys, which forces every hospital to reload next time;
     * the cached relations JSON under the relation keys is not removed.
     */
    public void clear() {
        SpUtils.remove(App.getInstance(), contactHospitalKey);
        SpUtils.remove(App.getInstance(), consultationHospitalKey);
        contactRequesting.clear();
        consultationRequesting.clear();
        // Dropping the singleton makes the next getInstance build fresh keys and lists for the
        // current user.
        instance = null;
    }

    /**
     * 加载联系关系下的所有医院以及医生数据
     */
    public void loadContactData(final BaseActivity activity) {
        LOG.debug("getContactData start");
        // Same guard as the consultation path, using its own static flag.
        if (contactLoading || !"PASS_CHECK".equals(SessionManager.checkStatus)) {
            LOG.debug("getContactData end but do nothing");
            return;
        }
        contactLoading = true;
        HttpClient2.request(App.getInstance(), "https://api.clinic-service.example/app/contacts/relations", new ResponseCallback<ConsultationRelationsWrapper>(activity) {
            @Override
            public void onSuccess(ConsultationRelationsWrapper response) {
                // true marks this wrapper as contact relations for EventBus subscribers and for
                // the per-hospital loads it triggers.
                response.contactData = true;
                EventBus.getDefault().post(response);
                SpUtils.put(App.getInstance(), SessionManager.userId + CONTACT_RELATION_KEY, JsonUtils2.toJson(response));
                if (response.relation != null) {
                    for (HospitalBaseInfo item : response.relation) {
                        if (!containsId(loadedContactHospitalIds.split(","), item.hospitalId)) {
                            LOG.debug("主动加载联系人tab医院数据id:{},name:{}", item.hospitalId, item.hospitalName);
                            loadContactDoctor(item.hospitalId, activity);
                        } else {
                            LOG.debug("已经主动加载过联系人tab医院数据id:{},name:{}", item.hospitalId, item.hospitalName);
                        }
                    }
                }
                contactLoading = false;
                LOG.debug("getContactData finish");
            }

            @Override
            public void onFailure(int code) {
                contactLoading = false;
                LOG.debug("getContactData fail");
            }
        });
    }

    /**
     * Contact counterpart of loadConsultationDoctor: deduplicated by the contact in-flight list,
     * with results filed under the contact flag true.
     */
    public void loadContactDoctor(final String hospitalId, final BaseActivity activity) {
        LOG.debug("getContactDoctor《{}》 start", hospitalId);
        if(contactRequesting.contains(hospitalId)) {
            LOG.debug("getContactDoctor《{}》 end but do nothing", hospitalId);
            return;
        }
        contactRequesting.add(hospitalId);
        HttpClient2.request(App.getInstance(), "https://api.clinic-service.example/app/contacts/relations/list", new ParamsBuilder().put("hospitalId", hospitalId).getParams(), new ResponseCallback<HospitalWrapper>(activity) {
            @Override
            public void onSuccess(HospitalWrapper response) {
                contactRequesting.remove(hospitalId);
                response.contactData = true;
                EventBus.getDefault().post(response);
                // The loaded id is appended to the contact list and persisted under the contact
                // key, separate from the consultation list.
                if (!containsId(loadedContactHospitalIds.split(","), hospitalId)) {
                    loadedContactHospitalIds = new StringBuilder(loadedContactHospitalIds).append(",").append(hospitalId).toString();
                    SpUtils.put(App.getInstance(), contactHospitalKey, loadedContactHospitalIds);
                }
                SessionManager.getDataManager().getHospitalCache().addOrUpdate(true, hospitalId, JsonUtils2.toJson(response.hospital));
                List<DoctorInfoBean> allDoctors = new ArrayList<>();
                for (DepartmentWrapper dwp : response.hospital.depts) {
                    allDoctors.addAll(DepartmentWrapper.unpack(dwp));
                }
                LOG.debug("getContactDoctor《{}》 finish",hospitalId);
                SessionManager.getDataManager().getDoctorCache().replaceDoctors(true, hospitalId, allDoctors);
            }

            @Override
            public void onFailure(int code) {
                // Clearing the in-flight entry on failure lets a later call retry this hospital.
                contactRequesting.remove(hospitalId);
                LOG.debug("getDoctorByHospital《{}》 fail code:{}", hospitalId, code);
            }
        });
    }

}
