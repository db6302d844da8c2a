package com.ralvilin.doctor.activity.media_check;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Opens the app's picture picker (CheckPictureActivity) for a result and reads what it returns:
 * from(activity).choose(types).forResult(code), then obtainResult / obtainOriginalState on the
 * result intent. Videos are offered only when the chosen types include them; the original-size
 * choice is offered with them.
 */
public class MediaCheck {

    private final Activity activity;
    private Set<MediaType> types = MediaType.ofImage();
    private boolean showOriginal = true;
    private int maxCount = 9;

    private MediaCheck(Activity activity) {
        this.activity = activity;
    }

    public static MediaCheck from(Activity activity) {
        return new MediaCheck(activity);
    }

    public MediaCheck choose(Set<MediaType> types) {
        this.types = types;
        return this;
    }

    /**
     * As choose, with the original-size choice shown or not.
     */
    public MediaCheck chooseWithFlag(Set<MediaType> types, boolean showOriginal) {
        this.types = types;
        this.showOriginal = showOriginal;
        return this;
    }

    public MediaCheck maxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public void forResult(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("lstPaths", new ArrayList<String>());
        bundle.putInt("CHECK_COUNT", maxCount);
        bundle.putBoolean("CHECK_VIDEOS", types.contains(MediaType.VIDEO));
        bundle.putBoolean("CHECK_ORIGINAL", showOriginal);
        Intent intent = new Intent(activity, CheckPictureActivity.class);
        intent.putExtra("data", bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The chosen paths, or null when the result carries none. */
    public static List<String> obtainResult(Intent data) {
        Bundle bundle = data == null ? null : data.getBundleExtra("data");
        return bundle == null ? null : bundle.getStringArrayList("lstPaths");
    }

    /** Whether the original-size box was ticked. */
    public static boolean obtainOriginalState(Intent data) {
        Bundle bundle = data == null ? null : data.getBundleExtra("data");
        return bundle != null && bundle.getBoolean("isOriginal", false);
    }
}
