package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.activity.consultation_info.adapter.OnItemClickListener;
import com.ralvilin.doctor.activity.consultation_info.view.MedicalDynamicInfoActivity;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;
import com.ralvilin.doctor.task.analytics2.EventTracker;

import org.json.JSONObject;

class MedicalDynamicFragment$12 implements OnItemClickListener {

    MedicalDynamicFragment$12(MedicalDynamicFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
      // The wrapper puts no row before the entries (only a footer after them), so the layout
      // position is the adapter index. The same value is logged and tracked as the rank, and a
      // null entry opens nothing.
      MedicalDynamicFragment.logger.debug("Item click.Position is {}.", Integer.valueOf(position));
      MedicalDynamicListEntity entity = fragment.adapter.getEntity(position);
      if (entity != null) {
          try {
              JSONObject properties = new JSONObject();
              properties.put("位次", position);
              properties.put("分享id", entity.id);
              EventTracker.getInstance().trackEventWithParams(fragment.getActivity(), "首页(诊疗圈)-病例详情", properties);
          } catch (Exception ex) {
              MedicalDynamicFragment.logger.error("Exception", ex);
          }
          Bundle extras = new Bundle();
          extras.putString("id", entity.id);
          Intent intent = new Intent(fragment.getActivity(), MedicalDynamicInfoActivity.class);
          // The id is passed inside a Bundle stored under the "data" extra, not as a top-level
          // extra.
          intent.putExtra("data", extras);
          fragment.startActivity(intent);
      }
    }

    final MedicalDynamicFragment fragment;
}
