package com.ralvilin.doctor.utils.laboratory;

import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Discovery tab's laboratory plugins as the server lists them, and whether the
 * heart-disease entry is shown. refresh() asks the server again; the new list is announced with
 * BroadcastActions.ACTION_REFRESH_LABORATORY.
 */
public class CacheCleaner {

    private static Logger logger = LoggerFactory.getLogger(CacheCleaner.class);

    private static final String URL = "https://api.example/app/laboratory/list";

    /**
     * Whether the heart-disease education entry is shown.
     */
    public static boolean enabled = false;

    public static List<LaboratoryItem> laboratories = new ArrayList<>();

    private static CacheCleaner instance;

    private final Context context;

    private CacheCleaner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new CacheCleaner(context);
        }
        return instance;
    }

    /**
     * Answer data: {enabled, laboratories: [{id, name, iconUrl, url, showRedPoint}]}. A failed
     * request keeps the current list.
     */
    public void refresh() {
        HttpClient2.get(context, URL, new ResponseCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response == null ? null : response.optJSONObject("data");
                if (data == null) {
                    return;
                }
                enabled = data.optBoolean("enabled", false);
                JSONArray list = data.optJSONArray("laboratories");
                List<LaboratoryItem> items = list == null ? null : JsonUtils2.<List<LaboratoryItem>>fromJson(list.toString(),
                        new TypeToken<List<LaboratoryItem>>() {
                        }.getType());
                laboratories = items == null ? new ArrayList<LaboratoryItem>() : items;
                context.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LABORATORY));
            }

            @Override
            public void onFailure(int code) {
                logger.debug("Refresh laboratories failed, code {}.", code);
            }
        });
    }
}
