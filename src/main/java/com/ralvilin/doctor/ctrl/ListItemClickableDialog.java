/*
 * Dialog that lists the given strings under an optional title and reports which row is tapped. The
 * constructor copies the items into a list and builds the view at once: it inflates the layout,
 * shows or hides the title, and attaches an ItemAdapter backed by that list. The click handler
 * reads the listener field on each tap, so setListener can be called before or after the dialog is
 * shown.
 */
package com.ralvilin.doctor.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class ListItemClickableDialog extends Dialog {

    private ListView listView;
    private ItemClickListener listener;
    private String title;
    private List<String> items;
    private Context context;

    public ListItemClickableDialog(Context context, String title, String... items) {
        super(context, R.style.AppTheme_Dialog);

        List<String> itemList = new ArrayList<>();

        // Copies the varargs into a new list. With no items the list stays empty and the dialog
        // shows no rows.
        if (items.length > 0) {
            for (String item : items) {
                itemList.add(item);
            }
        }

        this.context = context;
        this.title = title;
        this.items = itemList;
        initView();
    }

    private void initView() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_item_clickable_dialog, null);
        // An empty or null title hides both the title and its divider, so no blank header is left.
        if (TextUtils.isEmpty(title)) {
            convertView.findViewById(R.id.list_item_clickable_tv_title).setVisibility(View.GONE);
            convertView.findViewById(R.id.list_item_clickable_tv_title_divider).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.list_item_clickable_tv_title).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.list_item_clickable_tv_title_divider).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.list_item_clickable_tv_title)).setText(title);
        }
        listView = (ListView) convertView.findViewById(R.id.list_item_clickable_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only reports the row position. The dialog is not dismissed here, so the listener
                // must dismiss it if that is wanted.
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            }
        });
        setContentView(convertView);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions, the same values that onItemSelected reports.
            return position;
        }

        /**
         * Reuses a recycled row when the list passes one, and reads its TextView from the
         * ViewHolder stored in the tag instead of searching again. A new row gets its holder when
         * it is created.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.layout_list_item_clickable_dialog_item, null);
                holder.label = (TextView) convertView.findViewById(R.id.list_item_clickable_item_tv_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position));
            return convertView;
        }

        private class ViewHolder {
            private TextView label;
        }
    }

}
