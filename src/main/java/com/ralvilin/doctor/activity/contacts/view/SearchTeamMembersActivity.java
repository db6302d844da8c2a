/*
 * Searches team members by doctor name as the user types or presses the search key, and lists the
 * matches grouped by department with the keyword highlighted. Each text change or IME search
 * action calls searchMembers, which queries the team doctor DAO, regroups the rows so members of
 * one department sit together, flags the first row of each group as a header and refills
 * ContentListAdapter. The adapter's getView draws the header, highlights every keyword match in
 * the name, loads the avatar through Glide and opens TeamMembersConsultationActivity on a tap.
 * Rows are only added after setKeyword gets a non-empty condition, so the keyword is non-empty
 * whenever the adapter holds rows.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.HospitalBuilder;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search team members.
 */

public class SearchTeamMembersActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(SearchTeamMembersActivity.class);

    private EditText searchEditText;
    private ImageView clearButton;
    private ListView listView;

    private ContentListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_team_search_members;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Drops the view references and empties the adapter's list before releasing the adapter; the
     * null check covers a release before onCreate created it.
     */
    @Override
    protected void releaseResources() {
        searchEditText = null;
        clearButton = null;
        listView = null;
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * The exit uses the same menu_in/menu_out animation pair that onCreate applies on entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    /**
     * Clearing the field and running an empty search empties the result list, because
     * searchMembers clears the adapter for empty input.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgClear:
                searchEditText.setText("");
                searchMembers("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        super.initBackButton();

        searchEditText = (EditText) findViewById(R.id.edtSearch);
        // The IME search key hides the keyboard and runs the search; returning true only for that
        // action leaves other editor actions to their default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    logger.debug("Search text is {}.", textView.getText());
                    Utils2.hideKeyboard(SearchTeamMembersActivity.this);
                    searchMembers(textView.getText().toString());
                    result = true;
                }
                return result;
            }
        });
        // Every edit, including deletions, reruns the search with the full current text, so
        // results follow typing without pressing search.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchMembers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton = (ImageView) findViewById(R.id.imgClear);
        clearButton.setOnClickListener(this);

        // searchMembers dereferences the adapter, so it must exist before any text or click event
        // reaches the listeners registered above.
        adapter = new ContentListAdapter();
        listView = (ListView) findViewById(R.id.lstItem);
        listView.setAdapter(adapter);
    }

    /**
     * Activity.onTouchEvent only receives touches no child view consumed, so tapping empty space
     * hides the soft keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utils2.hideKeyboard(this);
        return super.onTouchEvent(event);
    }

    /**
     * Rebuilds the list for condition: null or empty just clears it, otherwise the DAO's name
     * matches are loaded. Exceptions are logged and the list stays as far as it got, so a query
     * that throws before clear leaves the previous results on screen.
     */
    private void searchMembers(String condition) {
        logger.debug("Search condition is {}.", condition);

        try {
            if (condition != null && condition.length() > 0) {
                List<HospitalBuilder> members = SessionManager.getDataManager().getTeamDoctorDao().searchTeamMembersByDoctorName(condition);

                adapter.clear();
                adapter.setKeyword(condition);

                // Group members by group id; the first member of each group shows the group header.
                Map<String, List<HospitalBuilder>> result = new LinkedHashMap<>();
                // LinkedHashMap keeps departments in the order their first member appears, and
                // each group keeps DAO order. For rows A(d1), B(d2), C(d1) the adapter receives A,
                // C, B, with A and B marked by setVerified(true) as header rows.
                for (HospitalBuilder member : members) {
                    List<HospitalBuilder> group;
                    if (result.containsKey(member.getDeptId())) {
                        group = result.get(member.getDeptId());
                    } else {
                        group = new ArrayList<>();
                        member.setVerified(true);
                        result.put(member.getDeptId(), group);
                    }
                    group.add(member);
                }
                // Copies the groups into the adapter in map order, so each department's rows are
                // contiguous below its header row.
                Iterator<String> keys = result.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    for (HospitalBuilder item : result.get(key)) {
                        adapter.addItem(item);
                    }
                }
                // The adapter's list was changed in place, so both branches must notify the
                // ListView to redraw.
                adapter.notifyDataSetChanged();
            } else {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Backing list for the result ListView. The activity fills it through clear, setKeyword and
     * addItem and must call notifyDataSetChanged afterwards; getView reads keyword for
     * highlighting.
     */
    private class ContentListAdapter extends BaseAdapter {
        private ArrayList<HospitalBuilder> items;
        private String keyword;
        private LayoutInflater inflater;

        public ContentListAdapter() {
            items = new ArrayList<>();
            inflater = getLayoutInflater();
        }

        /**
         * Used by the row click listener to fetch the member at click time from the current list.
         */
        public HospitalBuilder getItemAt(int position) {
            return items.get(position);
        }

        public void clear() {
            items.clear();
        }

        public void addItem(HospitalBuilder item) {
            items.add(item);
        }

        public void setKeyword(String value) {
            keyword = value;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not identify the same member across searches.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed; its child views are
            // cached in a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_contact_team_member_item, null);
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.llItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.txtItemTitle);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.rlInfo);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.doctor);
                holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
                holder.jobTitleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.infoView = (TextView) convertView.findViewById(R.id.txtInfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HospitalBuilder item = items.get(position);
            // The verified flag set in searchMembers marks the first member of a department, so
            // only that row shows the department header; hiding it otherwise also resets a
            // recycled row that last showed a header.
            if (item.isVerified()) {
                holder.layout.setVisibility(View.VISIBLE);
                holder.titleView.setText(item.getDeptName());
            } else {
                holder.layout.setVisibility(View.GONE);
            }

            holder.nameView.setText(item.getDoctorName());

            // Highlight every occurrence of the keyword in the name.
            String name = holder.nameView.getText().toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(name);
            List<Integer> searchResult = new ArrayList<>();
            int start = 0;
            boolean searching = true;
            // indexOf restarts one past each match, so overlapping matches count: name "aaa" with
            // keyword "aa" yields 0 and 1, giving spans [0,2) and [1,3). The loop ends only
            // because keyword is non-empty whenever rows exist.
            while (searching) {
                start = name.indexOf(keyword, start);
                if (start < 0) {
                    searching = false;
                } else {
                    searchResult.add(start);
                    start++;
                }
            }
            for (Integer index : searchResult) {
                ForegroundColorSpan span = new ForegroundColorSpan(0xFF53AFFE);
                // Each match gets its own span in the fixed highlight colour; exclusive flags keep
                // text inserted at the span edges unstyled.
                builder.setSpan(span, index, index+keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A new listener is set on every bind so a recycled row carries its current position.
            // Members whose role is "PERSONAGE" do nothing; others open
            // TeamMembersConsultationActivity with a "data" bundle holding id, hospitalId and
            // name.
            holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("On click item position is {}.", position);
                    HospitalBuilder member = adapter.getItemAt(position);
                    if (member != null && !"PERSONAGE".equals(member.getRole())) {
                        logger.debug("Member role is {}.", member.getRole());
                        logger.debug("Search doctor consultation.Doctor id is {}.", member.getDoctorId());
                        Bundle data = new Bundle();
                        data.putString("id", member.getDoctorId());
                        data.putString("hospitalId", member.getHospitalId());
                        data.putString("name", member.getDoctorName());

                        Intent intent = new Intent(SearchTeamMembersActivity.this, TeamMembersConsultationActivity.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    }
                }
            });
            // Replaces the plain name set earlier, which only served as the text to search, with
            // the highlighted version.
            holder.nameView.setText(builder);
            holder.jobTitleView.setText(item.getDoctorTitle());
            // Department and hospital name are separated by two spaces.
            holder.infoView.setText(item.getDeptName() + "  " + item.getHospitalName());
            holder.avatarView.setCustomName(item.getDoctorName(), item.getDoctorIcon());
            loadIcon(holder.avatarView, item.getDoctorIcon());

            return convertView;
        }

        /**
         * Null or empty URIs show the default head drawable. Otherwise Glide loads with all disk
         * caching; both listener methods return false, so Glide still sets the image or runs its
         * own error handling and the listener only adds logging.
         */
        private void loadIcon(ImageView imageView, String uri) {
            logger.debug("Load icon url is {}.", uri);
            try {
                if (uri == null || uri.length() == 0) {
                    imageView.setImageResource(R.drawable.head);
                } else {
                    Glide.with(SearchTeamMembersActivity.this)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    logger.debug("Glide load success.");
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    logger.error("Glide load error.", e);
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception", e);
            }
        }
    }

    static class ViewHolder {
        LinearLayout layout;
        TextView titleView;
        RelativeLayout infoLayout;
        CircleImageView avatarView;
        TextView nameView;
        TextView jobTitleView;
        TextView infoView;
    }
}
