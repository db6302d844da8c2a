/*
 * Shows one list row per Record with its follow-up phase title and recovery status. Status 0 shows
 * a not-evaluated label on a blue-edged background; any other status shows the record's evaluation
 * on a gray-bordered one. Rows are reused through convertView, with a FormViewHolder kept in the
 * view's tag so lookups happen once per view.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.Record;

/**
 * 
 * 病人模块
 *
 */
public class FormAdapter extends BaseAdapter {

	private Context context;

	private List<Record> list = new ArrayList<Record>();


	class FormViewHolder {
		TextView text_fromName;
		TextView text_evaluate;
		View view_line;
	}

	public FormAdapter(Context context, List<Record> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the row id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		FormViewHolder holder = null;
		// Views are looked up only when a new row is inflated; a reused row returns its cached
		// holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_from, null);
			holder = new FormViewHolder();
			holder.view_line = convertView.findViewById(R.id.view_line);
			holder.text_evaluate = (TextView) convertView.findViewById(R.id.text_evaluate);
			holder.text_fromName = (TextView) convertView.findViewById(R.id.text_fromName);
			
			convertView.setTag(holder);
		} else {
			holder = (FormViewHolder) convertView.getTag();
		}

		//0表示未评价
		if(list.get(position).getStatus() == 0){
			holder.text_evaluate.setText("恢复状态: 未评价");
			convertView.setBackgroundResource(R.drawable.form_bg_left_blue);
		}else{
			convertView.setBackgroundResource(R.drawable.form_bg_border_left_gray);
			holder.text_evaluate.setText("恢复状态: " + list.get(position).getEvaluation());
		}

		// Title is the phase followed by "随访详情".
		holder.text_fromName.setText(list.get(position).getPhase()+"随访详情");
		
		return convertView;
	}

}
