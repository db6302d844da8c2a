/*
 * Searches doctors by name as the user types, showing matches from the local contact store at once
 * and then reconciling them with the server's answer for the same text. Each text change,
 * search-key press or clear tap calls search, which sets the adapter's keyword, feeds it local
 * results and starts an HTTP request. The request's callback updates the list only if the box
 * still holds the text that was sent. The inner adapter draws each doctor with the keyword
 * highlighted and a consultation status. Tapping a row either picks the doctor for a consultation
 * request (check mode, read from the launching intent) or opens a doctor profile page.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.greenrobot.eventbus.EventBus;

/**
 * 搜索全局通讯录医生列表
 *
 */
public class SearchGlobalDoctorsActivity extends BaseActivity implements View.OnClickListener {
    private ContentListAdapter adapter;
    private ImageView clearButton;
    private EditText searchEditText;
    private ListView resultList;
    /**
     * Read from the "is_check" extra. When true, rows select a doctor for a consultation request,
     * the server search uses the consultation endpoint, and the local query is passed false
     * instead of true.
     */
    private boolean checkMode = false;
    /**
     * Read from the "is_recheck" extra and consulted only in check mode. When true, choosing an
     * available doctor posts "action_recheck_finish" and closes this screen instead of opening the
     * next step.
     */
    private boolean recheckMode = false;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_search_global_doctors;
    }

    /**
     * Builds the extras that the consultation step and the doctor page receive, and assumes
     * b.hospital is non-null. saveId joins hospital, first department and doctor ids with
     * underscores: hospital "h1", dept "d2", doctor "7" gives "h1_d2_7". With no departments, the
     * "_" separator plus "_ALL_DEPT" gives "h1__ALL_DEPT_7".
     */
    public Bundle createDoctorBundle(DoctorInfoBean b) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new", true);
        bundle.putString("inviteHospitalId", b.hospital.id);
        bundle.putString("inviteDoctorId", b.id);
        StrBuilder sb = new StrBuilder();
        sb.append(b.hospital.id);
        sb.append("_");
        if (b.depts != null && b.depts.size() > 0) {
            sb.append(b.depts.get(0).id);
            bundle.putString("inviteDeptId", b.depts.get(0).id);
        } else {
            sb.append("_ALL_DEPT");
            bundle.putString("inviteDeptId", "_ALL_DEPT");
        }
        sb.append("_");
        sb.append(b.id);
        bundle.putString("saveId", sb.toString());
        bundle.putSerializable("contact", b);
        return bundle;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    /**
     * Applies the same transition pair as onCreate on the way out, and hides the soft keyboard
     * that onCreate opened.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        Utils2.hideKeyboard(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgClear:
                // Setting empty text also fires onTextChanged, which runs search(""); the explicit
                // call then clears the list again through the same empty-condition path.
                searchEditText.setText("");
                search("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the menu slide animation on entry; finish uses the same pair on exit.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        super.initBackButton();
        // Both mode flags keep their false defaults when the launching intent carries no "data"
        // bundle.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            checkMode = bundle.getBoolean("is_check", false);
            recheckMode = bundle.getBoolean("is_recheck", false);
        }
        searchEditText = findViewById(R.id.edtSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    logger.debug("Search text is {}.", v.getText());
                    Utils2.hideKeyboard(SearchGlobalDoctorsActivity.this);
                    search(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches on every keystroke, so each character can start a local query and a
                // network request. The text check in the response callback discards answers for
                // text that is no longer shown.
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton = findViewById(R.id.imgClear);
        clearButton.setOnClickListener(this);
        adapter = new ContentListAdapter(this);
        resultList = findViewById(R.id.lstItem);
        resultList.setAdapter(adapter);
        // Opens the keyboard on entry so typing can start at once. finish and onTouchEvent hide it
        // again.
        Utils2.showKeyboard(this);

    }

    /**
     * Hides the keyboard for touches that reach the activity itself, meaning the list and other
     * views did not consume them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utils2.hideKeyboard(this);
        return super.onTouchEvent(event);
    }

    /**
     * Holds the current result list and the keyword to highlight. doctors stays null until the
     * first update, and getCount reports zero until then.
     */
    private class ContentListAdapter extends BaseAdapter {
        // 全局查询结果
        private ArrayList<DoctorInfoBean> doctors;
        // 关键字搜索
        private String keyword;

        // 上下文对象
        private Context context;

        public ContentListAdapter(Context context) {
            this.context = context;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Local results or an empty side replace the list outright. Otherwise the server list is
         * merged in using equals: new items are appended, then old items missing from it are
         * dropped. For example, current [B,A] and new [A,B,C] become [B,A,C] after appending and
         * stay [B,A,C], while current [A,B] and new [B,C] become [A,B,C] and then [B,C]. Items
         * already shown keep their place, and rows do not jump when server results arrive.
         */
        public void updateDoctors(boolean isLocal, List<DoctorInfoBean> newDoctorList) {
            // The merge branch calls doctors.isEmpty(), so it relies on a local update having set
            // doctors first. search always makes that local update before sending the request.
            if (isLocal || doctors.isEmpty() || newDoctorList.isEmpty()) {
                doctors = new ArrayList<>(newDoctorList);
            } else {
                for (DoctorInfoBean bean : newDoctorList) {
                    if (!doctors.contains(bean)) {
                        doctors.add(bean);
                    }
                }
                Iterator<DoctorInfoBean> it = doctors.iterator();
                while (it.hasNext()) {
                    DoctorInfoBean bean = it.next();
                    if (!newDoctorList.contains(bean)) {
                        it.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return doctors == null ? 0 : doctors.size();
        }

        @Override
        public Object getItem(int position) {
            return doctors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, and they are not stable across list updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder holder;
            // Inflates a row and looks up its views only when no recycled view is offered.
            // Recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.ml_contact_search_global_doctors_item, null);
                holder = new DoctorViewHolder();
                holder.titleView = convertView.findViewById(R.id.txtItemTitle);

                holder.infoLayout = convertView.findViewById(R.id.llInfo);
                holder.avatarView = convertView.findViewById(R.id.doctor);
                holder.nameView = convertView.findViewById(R.id.txtName);
                holder.jobTitleView = convertView.findViewById(R.id.txtTitle);
                holder.infoView = convertView.findViewById(R.id.txtInfo);
                holder.statusView = convertView.findViewById(R.id.txtStatus);
                convertView.setTag(holder);
            } else {
                holder = (DoctorViewHolder) convertView.getTag();
            }

            DoctorInfoBean bean = doctors.get(position);
            holder.nameView.setText(bean.name);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(bean.name);
            // 搜索关键字高亮蓝色
            List<Integer> highlights = new ArrayList<>();
            boolean isContinue = true;
            // Finds every occurrence of keyword in the name, overlapping ones included, because
            // the next search starts one character after the last match. For name "aaa" and
            // keyword "aa" the starts are 0 and 1, so two spans cover indices 0–2 and 1–3.
            for (int begin = 0; isContinue; ) {
                int index = bean.name.indexOf(keyword, begin);
                if (index < 0) {
                    isContinue = false;
                } else {
                    highlights.add(index);
                    begin = index + 1;
                }
            }
            for (int begin : highlights) {
                // Colours each match with an opaque ARGB blue. The exclusive-exclusive flag keeps
                // a span from growing over text inserted at its edges.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(0xff53affe), begin, begin + keyword.length(),
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.nameView.setText(spannableStringBuilder);
            holder.jobTitleView.setText(bean.title);
            // 科室名称
            holder.infoView.setText(bean.getDeptStr());
            // 头像
            holder.avatarView.setCustomName(bean.name, bean.iconurl);
            ImageLoader2.loadCircleImage(context, bean.iconurl, holder.avatarView);

            /**
             * 医生协诊状态。
             */
            holder.statusView.setVisibility(View.GONE);
            // Rows are recycled, so the status view was hidden just above and is shown again only
            // for these three statuses. Any other value, including null, leaves it hidden.
            if ("HAVE_FULL".equals(bean.doctorConsultationStatus)) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(getString(R.string.txt_doctor_consultation_status_no_order));
            } else if ("SUSPEND_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                holder.statusView.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder(getString(R.string.txt_doctor_consultation_status_pause));
                // The resume date is added on a second line only when a positive timestamp formats
                // to non-empty text. The pattern is month and day with the localized unit words,
                // for example "MM月dd日" if those strings are 月 and 日.
                if (bean.stopEndTime > 0) {
                    String dateStr = TimeFormatter.formatTimestamp(bean.stopEndTime,
                            "MM" + getString(R.string.month) + "dd" + getString(R.string.day));
                    if (!TextUtils.isEmpty(dateStr)) {
                        sb.append("\n").append(dateStr).append(getString(R.string.renew));
                    }
                }
                holder.statusView.setText(sb.toString());
            } else if ("NEVER_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(getString(R.string.txt_never_accepts));
            }

            // Registers a new listener on each bind. It captures this row's position and reads
            // doctors again at tap time, so it acts on whatever the list holds at that index when
            // tapped.
            holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("On click item position is {}.", position);
                    DoctorInfoBean b = doctors.get(position);
                    if (checkMode) {
                        // 协诊列表医生选择
                        Intent intent = new Intent(SearchGlobalDoctorsActivity.this,
                                AddConsultationStepTwoActivity.class);
                        // In check mode, a doctor who is full, permanently closed or suspended
                        // only gets a toast, and the screen stays open so another doctor can be
                        // chosen.
                        if (TextUtils.equals("HAVE_FULL", b.doctorConsultationStatus)) {
                            Toast.makeText(SearchGlobalDoctorsActivity.this,
                                    R.string.tip_consultation_doctor_status_have_full, Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals("NEVER_ACCEPTS", b.doctorConsultationStatus)) {
                            Toast.makeText(SearchGlobalDoctorsActivity.this, "该专家永久停诊中", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals("SUSPEND_ACCEPTS", b.doctorConsultationStatus)) {
                            StringBuilder sb = new StringBuilder(
                                    getString(R.string.tip_consultation_doctor_status_suspend));
                            // The same date rule as the status label applies, but the date is
                            // appended inline after the "maybe" text rather than on a new line.
                            if (b.stopEndTime > 0) {
                                String dateStr = TimeFormatter.formatTimestamp(b.stopEndTime,
                                        "MM" + getResources().getString(R.string.month) + "dd"
                                                + getResources().getString(R.string.day));
                                if (!TextUtils.isEmpty(dateStr)) {
                                    sb.append(getString(R.string.maybe)).append(dateStr)
                                            .append(getResources().getString(R.string.renew));
                                }
                            }
                            Toast.makeText(SearchGlobalDoctorsActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // Available doctor: a recheck broadcasts completion to its listeners,
                            // while a normal check passes createDoctorBundle's extras to the
                            // consultation step. Both paths then close this screen.
                            if (recheckMode) {
                                EventBus.getDefault().post("action_recheck_finish");
                            } else {
                                intent.putExtra("data", createDoctorBundle(b));
                                // 事件跟踪
                                EventTracker.getInstance().trackEventWithParams(SearchGlobalDoctorsActivity.this,
                                        "选择专家-协诊申请",
                                        new JsonBuilder().put("选择路径", "最近申请过").getJson());
                                startActivity(intent);
                                // Posted after starting the next step, so screens listening for
                                // "action_finish" can close while the new activity is shown.
                                EventBus.getDefault().post("action_finish");
                            }
                            finish();

                        }
                    } else {
                        // 新增医生搜索列表选择-打开医生详情页
                        DoctorInfo profile = SessionManager.getUserProfile(SearchGlobalDoctorsActivity.this);
                        // The profile's doctor id is compared in the form doctorId_hospitalId, for
                        // example "7_h1". A match opens the user's own page with the profile's
                        // hospital id. Anything else opens the public doctor page with both
                        // bundles.
                        String id = b.id + "_" + b.hospital.id;
                        if (profile != null && id.equals(profile.getDoctorId())) {
                            Bundle data = new Bundle();
                            data.putString("id", b.id);
                            data.putString("hospitalId", profile.getHospitalId());
                            Intent intent = new Intent(SearchGlobalDoctorsActivity.this, SelfDoctorPageActivity.class);
                            intent.putExtra("data", data);
                            startActivity(intent);
                        } else {
                            Bundle data = new Bundle();
                            data.putString("id", b.id);
                            data.putString("hospitalId", b.hospital.id);
                            Intent intent = new Intent(SearchGlobalDoctorsActivity.this, DoctorPageActivity.class);
                            intent.putExtra("data", data);
                            intent.putExtra("data_1", createDoctorBundle(b));
                            startActivity(intent);
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Per-row cache of the item layout's views, stored as the row's tag so findViewById runs once
     * per inflated row.
     */
    static class DoctorViewHolder {
        TextView titleView;

        LinearLayout infoLayout;
        CircleImageView avatarView;
        TextView nameView;
        TextView jobTitleView;
        TextView infoView;
        // 医生协诊状态
        TextView statusView;
    }

    /**
     * 全局查询-搜索全局的医生名称
     *
     * @param condition 查询条件
     */
    private void search(final String condition) {
        logger.debug("Search condition is {}.", condition);
        // Empty text clears the list through the local path, which replaces it with an empty list.
        // No query or request is made, and the old keyword is left in place.
        if (TextUtils.isEmpty(condition)) {
            adapter.updateDoctors(true, new ArrayList<DoctorInfoBean>());
            adapter.notifyDataSetChanged();
        } else {
            try {
                // The keyword is set before any update so that rows drawn from either result set
                // highlight the text just searched.
                adapter.setKeyword(condition);
                // 同时查询本地数据
                List<DoctorInfoBean> dbDoctors = SessionManager.getDataManager().getContactDao().queryDoctors(!checkMode,
                        condition);
                logger.debug("显示本地数据搜索结果");
                adapter.updateDoctors(true, dbDoctors);

                // 查询服务器端通讯录
                String url = "https://api.clinic.example/app/contacts/relations/find";
                // Only the endpoint differs between modes. The name parameter and the result type
                // are the same.
                if (checkMode) {
                    // 协诊模式使用协诊接口
                    url = "https://api.clinic.example/app/consultation/relations/find";
                }
                HttpClient2.request(this, url,
                        new ParamsBuilder().put("name", condition).getParams(),
                        new ResponseCallback<ContactBeanWrapper>(null) {
                            @Override
                            public void onSuccess(final ContactBeanWrapper data) {
                                // Results are ignored when the server returns none or the search
                                // box has changed since this request was sent. This keeps an
                                // older, slower reply from replacing newer results.
                                if (data.doctors != null && !data.doctors.isEmpty()
                                        && TextUtils.equals(searchEditText.getText().toString(),
                                        condition)) {
                                    // The adapter update is posted to the UI thread so the list is
                                    // changed there whichever thread delivers the callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            logger.debug("显示服务器搜索结果");
                                            adapter.updateDoctors(false, data.doctors);
                                        }
                                    });
                                }
                            }
                        });
            } catch (Exception e) {
                // Errors from the local query or from sending the request are logged and
                // swallowed. Whatever update the adapter already received stays on screen.
                logger.error("Exception", e);
            }
        }

    }

}
