/*
 * Binds a list of Category rows. Each row shows a description, a three-column grid of attachment
 * images split from a comma-separated path, and a vertical checklist of defects. The image
 * adapters are rebuilt on every bind. Each row's DefectsAdapter is created once and cached by
 * position, so its selection state survives view recycling. Selections are reported by the
 * DefectsAdapter instances through EventBus; this adapter holds no selection state of its own.
 */
package net.bratetra.heart_disease.activity.pretreatment;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.adapter.AttachmentAdapter;
import net.bratetra.heart_disease.model.Attachment;
import net.bratetra.heart_disease.model.Category;

public class CheckupImageAdapter extends RecyclerView.Adapter<CheckupImageAdapter.CheckupImageViewHolder>{

    private List<Category> list = new ArrayList<>();
    private Context context;
    /**
     * One defect adapter per row, kept so its selection survives the row being rebound.
     */
    private SparseArray<DefectsAdapter> defectsAdapters = new SparseArray<>();


    public CheckupImageAdapter(Context context, List<Category> list) {
        this.context = context;
        this.list = list;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(CheckupImageViewHolder holder, int position) {

        holder.text_checkup_description.setText(list.get(position).getDescription());   //设置描述

        //设置图片
        String[] mImages = list.get(position).getPath().split(",");
        // Each comma-separated piece becomes an Attachment whose id is its order in the path, so
        // "a.jpg,b.jpg" gives ids 0 and 1.
        List<Attachment> mList = new ArrayList<>();
        for (int i=0 ; i<mImages.length ; i++) {
            mList.add(new Attachment(i, mImages[i]));
        }
        AttachmentAdapter mAttachmentAdapter = new AttachmentAdapter(context, mList);
        holder.recyclerView_image.setAdapter(mAttachmentAdapter);

        //设置问题列表
        if(list.get(position).getDefects() != null && list.get(position).getDefects().size() > 0) {
            // The cache is keyed by adapter position, so the category list must keep its order
            // once bound; otherwise a row would pick up another row's cached checklist and
            // selections.
            DefectsAdapter mDefectsAdapter = defectsAdapters.get(position);
            if (mDefectsAdapter == null) {
                mDefectsAdapter = new DefectsAdapter(context, list.get(position).getDefects());
                defectsAdapters.put(position, mDefectsAdapter);
            }
            holder.recyclerView_checkup_result.setAdapter(mDefectsAdapter);
        } else {
            // Holders are recycled, so a row without defects must clear its adapter, or it would
            // still show the checklist from the category it was last bound to.
            holder.recyclerView_checkup_result.setAdapter(null);
        }

    }

    @Override
    public CheckupImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CheckupImageViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_checkup_image, null));
    }

    class CheckupImageViewHolder extends RecyclerView.ViewHolder{

        private TextView text_checkup_description;
        private RecyclerView recyclerView_image;
        private RecyclerView recyclerView_checkup_result;

        public CheckupImageViewHolder(View itemView) {
            super(itemView);
            text_checkup_description = (TextView)itemView.findViewById(R.id.text_checkup_description);
            recyclerView_image = (RecyclerView) itemView.findViewById(R.id.recyclerView_image);
            //将RecyclerView的LayoutManager设为GridLayoutManager
            recyclerView_image.setLayoutManager(new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false));
            recyclerView_checkup_result = (RecyclerView) itemView.findViewById(R.id.recyclerView_checkup_result);
            recyclerView_checkup_result.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        }
    }
}
