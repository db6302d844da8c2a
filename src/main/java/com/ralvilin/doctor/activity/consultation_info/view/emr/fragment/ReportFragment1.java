/*
 * Shows exam items in a ListView through an inner BaseAdapter that binds each row from ExamInfo.
 * The adapter keeps its own item list, which starts empty, and getView either inflates a row and
 * stores an ItemViewHolder in its tag or reuses a recycled row's holder. Rows use the same item
 * layout as ReportFragment, but here "h" and "z" set the arrow and colour, and result and unit are
 * joined with no space.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamInfo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class ReportFragment1 extends Fragment {
    private static Logger logger = LoggerFactory.getLogger(ReportFragment1.class);
    private TextView timeText;
    private ListView listView;
    private ReportFragment1.ReportAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("On create view.");
        View view = inflater.inflate(R.layout.ml_emr_report_fragment1, container, false);
        timeText = (TextView) view.findViewById(R.id.txtTime);
        // The adapter is made here because its constructor calls getActivity, which needs the
        // fragment to be attached.
        adapter = new ReportAdapter();
        listView = (ListView) view.findViewById(R.id.lstItem);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        logger.debug("User visible hint.Status is {}.", isVisibleToUser);
    }

    private class ReportAdapter extends BaseAdapter {
        private ArrayList<ExamInfo> items;
        private LayoutInflater inflater;

        public ReportAdapter() {
            items = new ArrayList<ExamInfo>();
            inflater = getActivity().getLayoutInflater();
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
            // Item ids are positions, so an id only identifies a row while the list is unchanged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReportFragment1.ItemViewHolder holder;
            // A null convertView means no row can be recycled; the holder is kept in the tag so
            // later reuses skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_emr_report_fragment_item, null);
                holder = new ReportFragment1.ItemViewHolder();
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
                holder.resultText = (TextView) convertView.findViewById(R.id.txtResult);
                holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
                holder.descText = (TextView) convertView.findViewById(R.id.txtDesc);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.imgArrow);
                convertView.setTag(holder);
            } else {
                holder = (ReportFragment1.ItemViewHolder) convertView.getTag();
            }
            ExamInfo item = items.get(position);
            holder.nameText.setText(item.getChineseName());
            // The quantitative result and its unit are joined with no separator.
            holder.resultText.setText(item.getQuantitativeResult() + item.getUnit());
            holder.descText.setText(item.getReference());
            // Visibility is reset on every bind because a recycled row may still have the arrow
            // hidden from the item it showed before.
            holder.arrowImage.setVisibility(View.VISIBLE);
            // "h" gets a red up arrow and "z" a green down arrow; any other value hides the arrow
            // and uses dark text.
            if ("h".equals(item.getQualitativeResult())) {
                holder.arrowImage.setImageResource(R.drawable.red_up_arrow);
                holder.resultText.setTextColor(0xFFFF0000);
            } else if ("z".equals(item.getQualitativeResult())) {
                holder.arrowImage.setImageResource(R.drawable.greed_down_arrow);
                holder.resultText.setTextColor(0xFF2FC003);
            } else {
                holder.arrowImage.setVisibility(View.GONE);
                holder.resultText.setTextColor(0xFF252525);
            }

            return convertView;
        }
    }

    /**
     * Holds the views of one row so a recycled row can be bound without looking them up again.
     */
    static class ItemViewHolder {
        LinearLayout itemLayout;
        TextView nameText;
        TextView resultText;
        TextView descText;
        ImageView arrowImage;
    }
}
