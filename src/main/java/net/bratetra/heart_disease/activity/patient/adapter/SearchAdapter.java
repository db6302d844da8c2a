/*
 * Shows a list of strings as selectable chips with at most one selected, tracked as an index where
 * -1 means none. Tapping a chip selects it, or clears the selection if it was already selected. It
 * then reports the isTime flag given at construction and the new index to the registered listener,
 * and rebinds all rows to repaint their colours. setSelectedIndex changes the selection without
 * calling the listener or refreshing.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {


    private Context context;
    private List<String> list = new ArrayList<>();
    private int selectedIndex = -1;
    private boolean isTime = true;

    public SearchAdapter(Context context, List<String> list, boolean isTime) {
        this.context = context;
        this.list = list;
        this.isTime = isTime;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder holder, final int position) {

        holder.text_search_item.setText(list.get(position));
        // The selected chip gets white text on the blue drawable. Every other chip is reset to
        // dark grey on the bordered drawable, so recycled views lose an old highlight.
        if (position == selectedIndex) {
            holder.text_search_item.setTextColor(context.getResources().getColor(R.color.white));
            holder.text_search_item.setBackgroundResource(R.drawable.blue_raduis_3);
        } else {
            holder.text_search_item.setTextColor(context.getResources().getColor(R.color.gray_222222));
            holder.text_search_item.setBackgroundResource(R.drawable.gray_border_shape_3);
        }
        // The position is kept on the view's tag so the click reads which item this view showed at
        // its last bind.
        holder.text_search_item.setTag(position);
        holder.text_search_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicking the selected item again clears the selection
                int position = (int) v.getTag();
                // With selectedIndex 2, tapping item 2 sets it to -1 and reports -1, while tapping
                // item 4 reports 4. The tag change to -1 is overwritten when notifyDataSetChanged
                // rebinds the row.
                if (position == selectedIndex) {
                    v.setTag(-1);
                    selectedIndex = -1;
                } else {
                    selectedIndex = position;
                }
                // A listener must be registered before any tap, since it is called here without a
                // null check.
                listener.onItemClick(isTime, selectedIndex);
                notifyDataSetChanged();

            }
        });
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new SearchViewHolder(LayoutInflater.from(context).inflate(R.layout.item_disease_type, null));
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {

        private TextView text_search_item;

        public SearchViewHolder(View itemView) {
            super(itemView);
            text_search_item = (TextView) itemView.findViewById(R.id.text_search_item);
        }
    }


    public interface OnRecyclerItemClickListener {

        void onItemClick(boolean isTime, int selectedIndex);
    }

    OnRecyclerItemClickListener listener;

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callers must call notifyDataSetChanged afterwards for the highlight to follow the new index.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
