/*
 * Gives every subclass activity the shared ImageLoader singleton in the field imageLoader.
 */
package com.ralvilin.doctor.activity.image_viewer.viewer;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
