/*
 * Lets the user write the remark sent with a friend request, then send it. onCreate binds the
 * views, fills the input from cached doctor info, and wires up the buttons and a length filter.
 * Send shows a progress dialog and posts the request from a worker thread. The result comes back
 * to handler, which shows a toast and closes the dialog; on success it also sets result 10087 and
 * finishes.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.LengthLimitFilter;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 申请添加好友时, 输入备注的页面
 */
public class EditVerifyMsgActivity extends BaseActivity
{
	private static Logger logger = LoggerFactory
			.getLogger(EditVerifyMsgActivity.class);
	private ImageButton backButton;
	private TextView sendButton;
	private EditText messageInput;
	private ImageView clearButton;

	@Override
	protected int getLayoutId()
	{
		return R.layout.layout_verify_apply_edit;
	}

	@Override
	protected Activity getActivity()
	{
		return this;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	protected void releaseResources()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bindViews();
		prefillRemark();
		bindListeners();
	}

	private void bindViews()
	{
		backButton = (ImageButton) findViewById(R.id.verify_apply_edit_ib_back);
		sendButton = (TextView) findViewById(R.id.verify_apply_edit_tv_send);
		messageInput = (EditText) findViewById(R.id.verify_apply_edit_edtxt_msg);
		clearButton = (ImageView) findViewById(R.id.verify_apply_edit_iv_del_input);
	}

	/**
	 * Reads the cached profile JSON. When data.doctor.name is not empty, it fills the input with
	 * the txt_im string followed by the name and moves the cursor to the end. A missing name makes
	 * getString throw. Any exception is logged and leaves the input empty.
	 */
	private void prefillRemark()
	{
		try {
			String userInfo = DoctorInfo.readCachedInfo(this);
			JSONObject jsonObject = new JSONObject(userInfo);
			JSONObject data = jsonObject.optJSONObject("data");
			if (null != data) {
				JSONObject doctor = data.optJSONObject("doctor");
				if (doctor != null) {
					String userName = doctor.getString("name");
					if (!TextUtils.isEmpty(userName)) {
						messageInput.setText(getString(R.string.txt_im)
								+ userName);
						messageInput.setSelection(messageInput.getText().toString().length());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.toString());
		}
	}

	private void bindListeners()
	{
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// 删除输入内容
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				messageInput.setText("");
			}
		});

		// 发送
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				showProgressDialog(getString(R.string.load_tips_handler));
				sendFriendRequest();
			}
		});

		// The filter is built with 20, and its limit callback only shows a toast. setFilters
		// replaces any filters set in the layout with this one.
		LengthLimitFilter filter = new LengthLimitFilter(20);
		filter.setOnLimitListener(new LengthLimitFilter.OnLimitReachedListener() {
			@Override
			public void onLimitReached()
			{
				Toast.makeText(EditVerifyMsgActivity.this,
						getString(R.string.tips_content_length_limit), Toast.LENGTH_SHORT).show();
			}
		});

		messageInput.setFilters(new InputFilter[] { filter });
	}

	/**
	 * The worker reads hospitalId and doctorId from the launching intent's extras, and reads the
	 * remark from the input at the moment it runs. handler is also passed to HttpRequester.
	 */
	private void sendFriendRequest()
	{
		final Runnable sendFriendState = new Runnable() {

			@Override
			public void run() {
				Map<String, String> args = new HashMap<String, String>();
				args.put("hospitalId", getIntent().getStringExtra("hospitalId"));// 机构id
				args.put("doctorId", getIntent().getStringExtra("doctorId"));
				args.put("remark", messageInput.getText().toString());// 申请理由
				String response = HttpRequester.requestString(
						EditVerifyMsgActivity.this, "post",
						"https://api.example/app/user/add-friend", args, handler);
				logger.info(response);
				try {
					BaseJsonBean<Object> msgBody = JsonUtils2.fromJson(
							response,
							new TypeToken<BaseJsonBean<Object>>() {
							}.getType());
					// Code 0 sends what 0, and any other code sends what 1 with the server's msg
					// as obj. A null bean sends nothing, and a parse exception sends 1002.
					if (msgBody != null) {
						if (msgBody.code == 0) {
							// 请求发送成功
							handler.sendEmptyMessage(0);
						} else {
							handler.sendMessage(handler.obtainMessage(1,
									msgBody.msg));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1002);
				}
			}
		};
		new Thread(sendFriendState).start();

	}

	/**
	 * Runs on the main looper, and every branch dismisses the dialog that the send button showed.
	 * Codes other than 0 and 1, such as 1002 from the worker, are passed to
	 * ToastUtils.showErrorCode.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 0) {

				Toast.makeText(
						EditVerifyMsgActivity.this,
						getString(R.string.tips_friend_request_send),
						Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				setResult(10087);
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(EditVerifyMsgActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			} else {
				ToastUtils.showErrorCode(EditVerifyMsgActivity.this, msg.what);
				dismissProgressDialog();
			}
		}
	};
}
