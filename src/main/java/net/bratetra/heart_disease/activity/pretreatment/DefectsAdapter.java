/*
 * Runs a multi-select defect checklist in which position 0 is an exclusive "normal" option.
 * Selecting it clears every other choice, selecting any other item clears it, and deselecting the
 * last other item selects it again. The state lives in selectStatus. The click handler updates it
 * through addOneItem or removeOneItem, then a full notifyDataSetChanged lets onBindViewHolder
 * redraw the icons and colours. Each change is also posted as a CheckUpAnswer on the default
 * EventBus, so a subscriber can track the chosen defect ids.
 */
package net.bratetra.heart_disease.activity.pretreatment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.CheckUpAnswer;
import net.bratetra.heart_disease.model.Defects;

import org.greenrobot.eventbus.EventBus;

public class DefectsAdapter extends RecyclerView.Adapter<DefectsAdapter.DefectsViewHolder> {

    private List<Defects> list = new ArrayList<>();
    private Context context;
    /**
     * Runs parallel to list: entry i is true when item i is checked. It stays null while the list
     * is empty, and then getItemCount is 0, so it is never read.
     */
    private Boolean[] selectStatus;


    public DefectsAdapter(Context context, List<Defects> list) {
        this.context = context;
        this.list = list;
        initSelectStatus();
    }

    // 选中某项，一旦选中非正常情况，正常情况需要取消
    private void addOneItem(int position) {
        // Choosing normal first posts a deselect event for each checked defect so subscribers drop
        // those ids; with status [false,true,false,true], events go out for the items at 1 and 3,
        // then everything resets to normal only.
        if(position == 0) {
            for (int i = 1; i < selectStatus.length; i++) {
                if (selectStatus[i]) {
                    EventBus.getDefault().post(new CheckUpAnswer(list.get(i).getDefectId(), false));
                }
            }
            initSelectStatus();
        } else {
            // Any defect selection unchecks normal, while other checked defects stay as they are.
            selectStatus[0] = false;
            selectStatus[position] = true;
        }
        notifyDataSetChanged();
    }

    //初始时默认选中正常选项（0）
    private void initSelectStatus() {
        // On an empty list the array is left as it was, which is null on the first call.
        if(list.size() != 0) {
            selectStatus = new Boolean[list.size()];
            selectStatus[0] = true;
            for (int i=1 ; i<selectStatus.length ; i++) {
                selectStatus[i] = false;
            }
        }
    }

    // 取消选中某项，若为最后一项，再次选中正常选项
    private void removeOneItem(int position) {
        // After unchecking, positions 1 to the end are scanned; if none is still checked, normal
        // is set again, so the list never ends up with nothing selected.
        selectStatus[position] = false;
        boolean flag = true;
        for(int i=1 ; i< selectStatus.length; i++) {
            if(selectStatus[i] == true) {
                flag = false;
                break;
            }
            flag = true;
        }
        if(flag == true) {
            selectStatus[0] = true;
        }

        notifyDataSetChanged();
    }



    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(final DefectsViewHolder holder, int position) {
        //先把数据对应的id保存起来
        holder.defectId = list.get(position).getDefectId();

        holder.text_checkup.setText(list.get(position).getDescription()); //设置描述
        holder.position = position;

        //根据多选的状态，来改变页面显示
        if(selectStatus[position]) {
            holder.flag = true;
            holder.image_checkup.setImageResource(R.drawable.more_selected);
            holder.text_checkup.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.flag = false;
            holder.image_checkup.setImageResource(R.drawable.more_unchecked);
            holder.text_checkup.setTextColor(context.getResources().getColor(R.color.gray_666666));
        }

        //子项点击事件
        if(holder.layout_checkup_result.getTag() == null) {
            holder.layout_checkup_result.setTag(holder);
        }
        holder.layout_checkup_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefectsViewHolder tagHolder = (DefectsViewHolder) v.getTag();

                int index = tagHolder.position;
                // Clicking normal always counts as a selection; a defect toggles from the flag the
                // last bind copied out of selectStatus.
                if(index == 0) {tagHolder.flag = true;} //点了正常，它就是true
                else if(index != 0) {tagHolder.flag = !tagHolder.flag;}//点了缺陷，true就变为false，false就变为true

                //根据选择状态，更新选择列表
                if(tagHolder.flag) {
                    // The event goes out before the state changes; for normal, addOneItem then
                    // posts deselects for the other checked defects.
                    EventBus.getDefault().post(new CheckUpAnswer(holder.defectId, true));
                    addOneItem(index);

                } else {
                    EventBus.getDefault().post(new CheckUpAnswer(holder.defectId, false));
                    removeOneItem(index);
                }

                v.setTag(tagHolder);
            }
        });
    }

    @Override
    public DefectsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DefectsViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_checkup_result, null));
    }


    class DefectsViewHolder extends RecyclerView.ViewHolder {
        private boolean flag = false;
        private String defectId = "";     //缺陷ID
        private int position = -1;

        private LinearLayout layout_checkup_result;
        private ImageView image_checkup;
        private TextView text_checkup;

        public DefectsViewHolder(View itemView) {
            super(itemView);
            layout_checkup_result = (LinearLayout) itemView.findViewById(R.id.layout_checkup_result);
            image_checkup = (ImageView) itemView.findViewById(R.id.image_checkup);
            text_checkup = (TextView) itemView.findViewById(R.id.text_checkup);
            flag = false;
        }
    }

}
