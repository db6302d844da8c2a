/*
 * Stores one JSON object under the INDEX_IMAGE_DATA preference and reads it back as a
 * TitledTimeRange. writeIndexData saves or removes that object. readIndexData maps imageUrl to the
 * title, linkUrl to the subtitle, and fromTime and toTime to the start and end times, parsed with
 * parseTime.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.content.Context;

import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexImageStore {

    private static IndexImageStore instance;
    private static Logger logger= LoggerFactory.getLogger(IndexImageStore.class);

    /**
     * Lazily created and not synchronized.
     */
    public static IndexImageStore getInstance(){
        logger.debug("Get instance.");
        if(instance==null){
            instance=new IndexImageStore();
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored. For text that is not valid JSON it returns a
     * TitledTimeRange with no fields set.
     */
    public TitledTimeRange readIndexData(Context context){
        logger.debug("Read data and return entity.");
        TitledTimeRange data=null;
        String jsonStr = SessionManager.getSharedPrefs(context).getString("INDEX_IMAGE_DATA", "");
        logger.debug("Read index data is {}.",jsonStr);
        if (jsonStr.length() > 0) {
            data=new TitledTimeRange();
            try {
                JSONObject obj = new JSONObject(jsonStr);
                data.setTitle(obj.optString("imageUrl",""))
                        .setSubtitle(obj.optString("linkUrl",""))
                        .setStartTime(parseTime(obj.optString("fromTime","0")))
                        .setEndTime(parseTime(obj.optString("toTime","0")));
            } catch (JSONException e) {
                logger.error("JSONException",e);
            }
        }
        return data;
    }

    /**
     * Text that is not a whole number, e.g. "12.5" or "", is logged and gives 0.
     */
    private static long parseTime(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.error("NumberFormatException", e);
            return 0;
        }
    }

    /**
     * A null or empty object removes the key, so readIndexData then returns null.
     */
    public void writeIndexData(Context context,JSONObject json){
        logger.debug("Write data.");
        if (json != null && json.length() > 0) {
            logger.debug("Json is {}.",json.toString());
            SessionManager.getSharedPrefs(context).edit()
                    .putString("INDEX_IMAGE_DATA", json.toString())
                    .apply();
        } else {
            logger.debug("Json is null.");
            SessionManager.getSharedPrefs(context).edit()
                    .remove("INDEX_IMAGE_DATA")
                    .apply();
        }
    }

}
