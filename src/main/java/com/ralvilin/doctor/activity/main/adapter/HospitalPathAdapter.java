/*
 * Shows a horizontal path of labels in a RecyclerView, starting from one fixed root label. addPath
 * appends a level. Tapping any earlier level trims every level after it, reports the old and new
 * sizes to the PathChangeListener, and redraws. The last level is drawn grey with no arrow and
 * ignores taps. clickPreviousPath simulates a tap on the level before it through the shared
 * LinearLayoutManager.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class HospitalPathAdapter extends RecyclerView.Adapter{
    private PathChangeListener listener;
    private Context context;
    private List<String> items;
    private LinearLayoutManager layoutManager;

    public HospitalPathAdapter(Context context, LinearLayoutManager layoutManager)  {
        this.context = context;
        items = new ArrayList<>();
        items.add("联系人");
        this.layoutManager = layoutManager;
    }

    public HospitalPathAdapter.PathViewHolder createHolder(ViewGroup viewGroup, int position){
        return new PathViewHolder(View.inflate(context, R.layout.ml_contacts_horizontal_item, null));
    }

    /**
     * Trims the path back to its first two levels. After each removal getItemCount() equals the
     * index just removed, so with 4 items it notifies removal of 3 and a change at 2, then removal
     * of 2 and a change at 1. The change rebinds the new last item so it takes the last-item
     * styling. With fewer than three items nothing happens.
     */
    public void resetPath(){
        while(items.size() > 2) {
            items.remove(getItemCount()-1);
            notifyItemRemoved(getItemCount());
            notifyItemChanged(getItemCount()-1);
        }
    }

    public void setPathChangeListener(PathChangeListener listener){
        this.listener = listener;
    }

    public void bindPathItem(final PathViewHolder holder, int position){
        Log.d("mPathData","onBindViewHolder "+position);
        holder.idNum.setText(items.get(position));
        // Only the last item is the current level, so it is grey with no arrow. Its listeners are
        // cleared because a recycled holder may still carry ones from an earlier position.
        if(position == items.size()-1){
            holder.idNum.setTextColor(0xff939393);
            holder.idNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);
            holder.arrowImage.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnTouchListener(null);
        } else {
            holder.idNum.setTextColor(0xff53affe);
            holder.idNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);
            holder.arrowImage.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drop every path entry after the clicked one
                    int size = getItemCount();
                    // The position is read at click time rather than captured at bind, since trims
                    // shift positions. Example: with size 5 and item 1 clicked, the loop removes
                    // indices 4, 3 and 2, and the listener receives (5, 2).
                    int position = holder.getAdapterPosition();
                    for(int i=size;i>position+1;i--){
                        items.remove(i-1);
                    }
                    if(listener != null){
                        listener.onPathChanged(size, getItemCount());
                    }
                    notifyDataSetChanged();
                }
            });
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            holder.idNum.setTextColor(0xff92cdff);
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            holder.idNum.setTextColor(0xff53affe);
                        }
                        break;
                    }
                    // Returning false lets the click listener still fire; this handler only tints
                    // the text while pressed.
                    return false;
                }
            });
        }
    }

    public void addPath(String item){
        items.add(item);
        notifyDataSetChanged();
    }

    public void clickPreviousPath(){
        // Needs at least two items, and the second-to-last item must be laid out on screen, since
        // findViewByPosition returns null for positions without a view.
        layoutManager.findViewByPosition(getItemCount()-2).performClick();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder u, int position) {
        bindPathItem((HospitalPathAdapter.PathViewHolder)u,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createHolder(viewGroup,position);
    }

    class PathViewHolder extends RecyclerView.ViewHolder{
        TextView idNum;
        ImageView arrowImage;

        public PathViewHolder(View itemView) {
            super(itemView);
            idNum = (TextView) itemView.findViewById(R.id.id_num);
            arrowImage = (ImageView) itemView.findViewById(R.id.imgArrow);
        }
    }

    public interface PathChangeListener{
        void onPathChanged(int previousSize, int currentSize);
    }
}
