/*
 * Caches a list of announcement JSON objects as one serialized string in shared preferences and
 * reads it back. saveList merges a freshly fetched list with the stored one so that each
 * announcement keeps its "closed" flag. updateAnnouncement rewrites a single entry, and findById
 * and getTopAnnouncement read the stored list through readList. All access goes through the lazily
 * created singleton.
 */
package com.ralvilin.doctor.activity.main.presenter;

import com.ralvilin.doctor.activity.main.bean.ScheduleItem;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnouncementCache {

    public static String wechatType = "wechat";
    public static String consultationDetailType = "consultation_detail";

    static private AnnouncementCache instance;
    static private Logger log = LoggerFactory.getLogger(AnnouncementCache.class);

    /**
     * The instance is created on the first call and the same one is returned after that.
     */
    public static AnnouncementCache getInstance() {
        log.debug("Get instance.");
        if (instance == null)
            instance = new AnnouncementCache();
        return instance;
    }

    /**
     * Replaces the whole stored value with the serialized array, so every write rewrites the full
     * list.
     */
    private void saveData(JSONArray json) {
        log.debug("Write data.Json is {}.", json.toString());
        SessionManager.getSharedPrefs(App.getInstance()).edit().putString("ANNOUNCEMENT_LIST_DATA", json.toString()).apply();
    }

    /**
     * Scans the list in stored order and returns the first entry whose "id" string equals the
     * given id; null, nothing stored, or a read error all give null.
     */
    public JSONObject findById(String id) {
        if (id == null)
            return null;
        JSONArray array = this.readList();
        if (array == null)
            return null;
        JSONObject object = null;
        try {
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                if (id.equals(object.optString("id")))
                    return object;
            }
        } catch (Exception e) {
            log.error("Exception", e);
        }
        return null;
    }

    /**
     * A null argument deletes the stored key, so readList afterwards returns null.
     */
    public void saveList(JSONArray json){
        if (json == null ) {
            log.debug("Write new data.Json is null.");
            SessionManager.getSharedPrefs(App.getInstance()).edit().remove("ANNOUNCEMENT_LIST_DATA").apply();
        }else {
            log.debug("Write new data.Json is {}.", json.toString());
            try {
                JSONObject jo, oldJo;
                JSONArray oldJsonArray = this.readList();
                JSONArray array = new JSONArray();

                // With an existing list, each new entry is kept in the order of the new list, and
                // only the closed state is carried over from the stored entry with the same id.
                if (oldJsonArray != null) {

                    // Keep the "closed" flag of announcements that were already stored
                    for (int i = 0; i < json.length(); i++) {
                        boolean same = false;
                        jo = json.getJSONObject(i);
                        if (jo == null) continue;
                        String newId = jo.optString("id");

                        for (int x = 0; x < oldJsonArray.length(); x++) {
                            oldJo = oldJsonArray.getJSONObject(x);
                            String oldId = oldJo.optString("id");

                            // For example, stored {id:"7",closed:true} and new {id:"7"} saves
                            // {id:"7",closed:true}, while a new id "8" is saved with no "closed"
                            // key, which later reads count as false.
                            if (newId.equals(oldId)) {
                                same = true;
                                jo.put("closed", oldJo.optBoolean("closed", false));
                                array.put(jo);
                            }
                        }
                        if (!same) {
                            array.put(jo);
                        }
                    }

                    this.saveData(array);
                } else {
                    // With nothing stored yet, every entry is explicitly marked open.
                    for (int i = 0; i < json.length(); i++) {
                        jo = json.getJSONObject(i);
                        jo.put("closed", false);
                        array.put(jo);
                    }
                    this.saveData(array);
                }
            } catch (JSONException e) {
                log.error("JSONException", e);
            }
        }
    }

    /**
     * Swaps in the given object at the position of the entry with a matching id; if no id matches,
     * the list is saved unchanged and the object is not added.
     */
    public void updateAnnouncement(JSONObject object) {
        JSONArray array = this.readList();
        if (object == null || array == null)
            return;
        log.debug("Update single data.Json is {}.", object.toString());
        JSONObject o;
        JSONArray newArray = new JSONArray();
        String id, newId;
        try {
            for (int i = 0; i < array.length(); i++) {
                o = array.getJSONObject(i);
                id = o.optString("id");
                newId = object.optString("id");
                if (newId.equals(id))
                    newArray.put(object);
                else
                    newArray.put(o);
            }
            this.saveData(newArray);
        } catch (Exception e) {
            log.error("Exception", e);
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not a valid JSON array.
     */
    public JSONArray readList() {
        log.debug("Read data.");
        String json = SessionManager.getSharedPrefs(App.getInstance()).getString("ANNOUNCEMENT_LIST_DATA", "");
        if (json.length() > 0) {
            log.debug("Read data.Json is {}.", json);
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                log.error("JSONException",e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null only when nothing is stored; otherwise it returns a ScheduleItem that is filled
     * in only if some entry qualifies.
     */
    public ScheduleItem getTopAnnouncement() {
        log.debug("Read data and return entity.");
        JSONArray array;
        JSONObject o = null, jsonObject;
        // Only priorities below 99 can be chosen, and the strict comparison keeps the earlier
        // entry on ties; for priorities [3, 1, 1], all open and unexpired, the second entry wins.
        int lowest = 99;
        ScheduleItem scheduleItem = new ScheduleItem();
        if ((array = this.readList()) != null) {
            try {
                // Pick the unexpired, not closed announcement with the lowest priority value
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.getJSONObject(i);
                    // A missing or non-numeric priority throws, which ends the scan in the catch
                    // below.
                    int priority = jsonObject.getInt("priority");
                    if (priority < lowest) {
                        // toTime is stored as a string of epoch milliseconds; a missing value
                        // parses to 0, so that entry counts as expired.
                        long toTime = Long.parseLong( jsonObject.optString("toTime","0"));
                        boolean closed = jsonObject.optBoolean("closed", false);
                        if (toTime >= System.currentTimeMillis() && !closed) {
                            lowest = priority;
                            o = jsonObject;
                        }
                    }
                }
                if (o != null) {
                    scheduleItem.setId(Long.parseLong(o.optString("id","0")))
                            .setContent(o.optString("content",""))
                            .setFromTime(Long.parseLong(o.optString("fromTime","0")))
                            .setToTime(Long.parseLong(o.optString("toTime","0")))
                            .setCloseable( o.optBoolean("closeable", false) )
                            .setClosed( o.optBoolean("closed", false) )
                            .setLink( o.optString("link") )
                            .setConsultationId( o.optString("consultationId") );
                }
            } catch (Exception e) {
                log.error("Exception",e);
            }
            // When no entry qualified, this is a fresh item whose setters were never called.
            return scheduleItem;
        } else {
            return null;
        }
    }
}
