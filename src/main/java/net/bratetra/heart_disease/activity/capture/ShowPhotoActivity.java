/*
 * Shows the photo that CaptureActivity saved, full screen with no title bar, by loading the "path"
 * extra as a file URI through the universal image loader. Two text buttons are wired to onClick,
 * which reads the clicked view's id and does nothing with it. uploadPicture wraps a multipart body
 * built from the file with a progress listener and posts it to "upload" through HttpUtil, with
 * empty progress and success callbacks.
 */
package net.bratetra.heart_disease.activity.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.app.App;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.http.ProgressHelper;
import net.bratetra.heart_disease.utils.http.UIProgressListener;

public class ShowPhotoActivity extends Activity implements View.OnClickListener {
	private ImageView image_picture;
	private TextView text_usePhoto, text_captureAgain;
	/**
	 * Holds the progress-wrapped body from the latest uploadPicture call, which is passed to
	 * HttpUtil.post.
	 */
	RequestBody requestBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.init(this);
		// requestWindowFeature must come before setContentView, or Android throws
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_show_photo);

		initView();
		// Runs after initView, because initData writes into image_picture.
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		ImageLoader.getInstance().displayImage("file://" + path, image_picture, App.getInstance().getOptions());
	}

	private void initView() {
		image_picture = (ImageView) findViewById(R.id.image_picture);
		text_usePhoto = (TextView) findViewById(R.id.text_usePhoto);
		text_captureAgain = (TextView) findViewById(R.id.text_captureAgain);

		text_captureAgain.setOnClickListener(this);
		text_usePhoto.setOnClickListener(this);
	}

	private void uploadPicture(File file) {
		Map<String, String> info = new HashMap<String, String>();
		// Every upload sends this same fixed value under "file".
		info.put("file", "1.jpeg");
		UIProgressListener uiProgressResponseListener = new UIProgressListener() {
			@Override
			public void onUIProgress(long bytesRead, long contentLength, boolean done) {
			}
		};

		// The wrapper reports the bytes written to the listener, whose callback here ignores them.
		requestBody = ProgressHelper.addProgressRequestListener(HttpUtil.getInstance(this).getRequestBody(info, file), uiProgressResponseListener);

		// Posts to "upload" with the prebuilt body; the success callback ignores the returned
		// JSON.
		new HttpUtil(this).post("upload", info, file, new HttpUtil.HttpCallBack() {

			@Override
			public void success(JsonObject msg) throws Exception {
			}
		}, requestBody);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
