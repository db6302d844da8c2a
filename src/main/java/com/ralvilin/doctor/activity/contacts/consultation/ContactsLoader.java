/*
 * Fetches the signed-in doctor's contact data once and walks it. The walk covers hospital
 * relations with nested department trees, top contacts and friends, and each doctor entry is fed
 * into a ConsultationBuilder tagged RELATION, TOP_CONTACT or FRIEND. loadContacts guards the
 * request with the static loading and loadSuccess flags. On failure it schedules its own retry; on
 * success it parses and broadcasts "action_get_contacts_successful". resetFlag clears loadSuccess
 * so the next loadContacts call fetches again.
 */
package com.ralvilin.doctor.activity.contacts.consultation;

import android.content.Intent;
import android.os.Handler;

import com.ralvilin.doctor.activity.contacts.bean.ConsultationBuilder;
import com.ralvilin.doctor.activity.contacts.bean.FriendBuilder;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsLoader {

    private static Logger logger = LoggerFactory.getLogger(ContactsLoader.class);

    /**
     * Lazily creates the single instance on first call.
     */
    public static ContactsLoader getInstance() {
        logger.debug("Get instance.");
        if (instance == null) {
            instance = new ContactsLoader();
        }

        return instance;

    }

    private static ContactsLoader instance;

    /**
     * Static and shared across callers. loadSuccess blocks repeat fetches until resetFlag, and
     * loading blocks a second request while one is in flight.
     */
    public static boolean loadSuccess = false;
    public static boolean loading = false;

    /**
     * The no-arg Handler binds to the Looper of the thread that first builds the instance, and
     * that thread runs the retry.
     */
    private Handler handler = new Handler();

    /**
     * Recursively walks a department tree. Each level's id and name extend the parent's, so every
     * group key records its full path from the hospital.
     */
    private void parseDepts(String relationId, String relationName, JSONArray depts) {
        if (depts == null) {
            return;
        }
        logger.debug("Loop parse depts.Relation id is {} and Depts size is {}.", relationId, depts.length());

        try {
            for (int i = 0; i < depts.length(); i++) {
                JSONObject o = depts.optJSONObject(i);

                JSONObject dept = o.optJSONObject("dept");

                // nested ids and names are the parent's joined with "&&"
                String id = relationId + "&&" + dept.optString("deptId");

                String deptType = dept.optString("deptType");

                String name = relationName + "&&" + dept.optString("deptName");

                FriendBuilder doctorBuilder = new FriendBuilder();
                doctorBuilder.setId(id).setName(name).setIcon("").setItemId(dept.optString("deptId"));
                doctorBuilder.setType(deptType).setShortName(dept.optString("deptName"));

                // CENTER nodes only group further departments, so the walk recurses into their
                // nested "depts". Types other than CENTER and DEPT get just the FriendBuilder.
                if ("CENTER".equals(deptType)) {
                    parseDepts(relationId + "&&" + dept.optString("deptId"), relationName + "&&" + dept.optString
                            ("deptName"), o.optJSONArray("depts"));
                } else if ("DEPT".equals(deptType)) {
                    JSONArray doctors = o.optJSONArray("doctors");

                    // A DEPT entry is expected to carry a "doctors" array. Its doctors are grouped
                    // under this department's composite id and name.
                    for (int j = 0; j < doctors.length(); j++) {
                        JSONObject doctor = doctors.optJSONObject(j);
                        JSONObject hospital = doctor.optJSONObject("hospital");

                        ConsultationBuilder builder = new ConsultationBuilder();

                        builder.setGroupId(id).setGroupName(name).setContactType("RELATION").
                                setDoctorId(doctor.optString("id")).
                                setDoctorName(doctor.optString("name")).
                                setIconUrl(doctor.optString("iconurl")).
                                setTitle(doctor.optString("title")).
                                setHospitalId(hospital.optString("id")).
                                setHospitalName(hospital.optString("name")).
                                setConsultationStatus(doctor.optString("doctorConsultationStatus")).
                                setStopStartTime(doctor.optLong("stopStartTime")).
                                setStopEndTime(doctor.optLong("stopEndTime")).
                                setDepts(doctor.optJSONArray("depts") != null ? doctor.optJSONArray("depts").toString() : "[{}]").
                                setExpert(doctor.optBoolean("isExpert"));
                    }
                }
            }
        } catch (Exception e) {
            // Each recursive call has its own try, so an error ends only the remaining siblings at
            // that level. The caller's loop goes on with the next relation or center.
            logger.error("Exception", e);
        }
    }

    /**
     * Parses the three sections in order: relations, top contacts, then friends. They share one
     * try, so an exception in an earlier section skips the later ones.
     */
    private void parseContacts(JSONObject data) {
        logger.debug("Parse data.");

        if (data != null) {
            try {
                JSONArray relations = data.optJSONArray("relation");
                if (relations != null) {
                    for (int i = 0; i < relations.length(); i++) {
                        JSONObject relation = relations.optJSONObject(i);
                        if (relation != null) {
                            JSONObject hos = relation.optJSONObject("hospital");
                            JSONArray depts = relation.optJSONArray("depts");

                            FriendBuilder builder = new FriendBuilder();
                            // The hospital's id and name seed the composite prefix that parseDepts
                            // extends for every department beneath it.
                            builder.setId(hos.optString("hospitalId")).setName(hos.optString("hospitalName"))
                                    .setIcon(hos.optString("hospitalIcon")).setItemId(hos.optString("hospitalId"))
                                    .setType("HOSPITAL").setShortName(hos.optString("hospitalName"));

                            parseDepts(builder.getId(), builder.getName(), depts);
                        }
                    }
                }

                // Top contacts are grouped by their own hospital's id and name, unlike relation
                // doctors, whose group is their department path.
                JSONArray tops = data.optJSONArray("topContacts");

                if (tops != null) {
                    for (int i = 0; i < tops.length(); i++) {
                        JSONObject top = tops.optJSONObject(i);
                        JSONObject hospital = top.optJSONObject("hospital");

                        ConsultationBuilder builder = new ConsultationBuilder();
                        builder.setGroupId(hospital.optString("id")).setGroupName(hospital.optString("name")).
                                setContactType("TOP_CONTACT").
                                setDoctorId(top.optString("id")).
                                setDoctorName(top.optString("name")).
                                setIconUrl(top.optString("iconurl")).
                                setTitle(top.optString("title")).
                                setHospitalId(hospital.optString("id")).
                                setHospitalName(hospital.optString("name")).
                                setConsultationStatus(top.optString("doctorConsultationStatus")).
                                setStopStartTime(top.optLong("stopStartTime")).
                                setStopEndTime(top.optLong("stopEndTime")).
                                setDepts(top.optJSONArray("depts") != null ? top.optJSONArray("depts").toString() : "[{}]").
                                setExpert(top.optBoolean("isExpert"));
                    }
                }
                // Friends are parsed last and from the same "data" object.
                parseFriends(data);
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Same per-doctor mapping as top contacts, but tagged FRIEND. It has its own try, so a bad
     * entry here stops only the remaining friends.
     */
    private void parseFriends(JSONObject data) {
        logger.debug("Parse data.");

        if (data != null) {
            try {
                JSONArray friends = data.optJSONArray("friends");

                if (friends != null) {
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject friend = friends.optJSONObject(i);
                        JSONObject hospital = friend.optJSONObject("hospital");

                        ConsultationBuilder builder = new ConsultationBuilder();
                        builder.setGroupId(hospital.optString("id")).setGroupName(hospital.optString("name")).
                                setContactType("FRIEND").
                                setDoctorId(friend.optString("id")).
                                setDoctorName(friend.optString("name")).
                                setIconUrl(friend.optString("iconurl")).
                                setTitle(friend.optString("title")).
                                setHospitalId(hospital.optString("id")).
                                setHospitalName(hospital.optString("name")).
                                setConsultationStatus(friend.optString("doctorConsultationStatus")).
                                setStopStartTime(friend.optLong("stopStartTime")).
                                setStopEndTime(friend.optLong("stopEndTime")).
                                setDepts(friend.optJSONArray("depts") != null ? friend.optJSONArray("depts").toString() : "[{}]").
                                setExpert(friend.optBoolean("isExpert"));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Returns the static instance so a reset can be chained straight into loadContacts.
     */
    public ContactsLoader resetFlag() {
        logger.debug("Reset flag.");
        loadSuccess = false;

        return instance;
    }

    /**
     * Single entry point for fetching. Callers may invoke it freely, because the guard below turns
     * repeat calls into no-ops.
     */
    public void loadContacts() {

        logger.debug("Get contacts.Successful flag is {} and loading flag is {}.", loadSuccess, loading);

        // All three conditions must hold: not yet loaded, no request in flight, and the session's
        // checkStatus is "PASS_CHECK".
        if (!loadSuccess && !loading && "PASS_CHECK".equals(SessionManager.checkStatus)) {

            // Set before the request so a second call made while this one is pending is skipped.
            loading = true;

            HttpClient2.request(App.getInstance(), "https://api.clinic-net.example/app/contacts/relation/doctors", new ResponseCallback2<JSONObject>() {

                @Override
                public void onFailure(int statusCode) {
                    logger.debug("Get contacts failed." + statusCode);

                    // Cleared first so the scheduled call can pass the guard.
                    loading = false;

                    // retry after five minutes
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry goes back through the full guard, so it is skipped if
                            // another call has succeeded in the meantime or the check status has
                            // changed.
                            loadContacts();
                        }
                    }, 300000L);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    logger.debug("Get contacts successfully.");

                    loading = false;

                    // A null body clears loading but leaves loadSuccess false and sends no
                    // broadcast, so a later call fetches again.
                    if (json != null) {
                        parseContacts(json.optJSONObject("data"));

                        Intent intent = new Intent("action_get_contacts_successful");
                        App.getInstance().sendBroadcast(intent);

                        // Set only after parsing and broadcasting. Listeners that react to the
                        // broadcast by calling loadContacts can still trigger one more fetch.
                        loadSuccess = true;
                    }
                }
            });
        }
    }

}
