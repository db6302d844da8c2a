package com.ralvilin.doctor.activity.consultation_info.view;

import android.content.Context;

import java.util.List;

import top.zibin.luban.Luban;

/**
 * Passes the activity, the images, 100 and the private "image_cache" directory, which getDir
 * creates if needed, to Luban, with $39$1 as the callback.
 */
class ConsultationChatInfoActivity$39 implements Runnable {
   final List images;
   final ConsultationChatInfoActivity activity;

   ConsultationChatInfoActivity$39(final ConsultationChatInfoActivity activity, final List images) {
      this.activity = activity;
      this.images = images;
   }

   @Override
   public void run() {
      try {
         Luban.with(activity).load(images)
                 .ignoreBy(100)
                 .setTargetDir(activity.getDir("image_cache", Context.MODE_PRIVATE).getAbsolutePath())
                 .setCompressListener(new ConsultationChatInfoActivity$39$1(this))
                 .launch();
      } catch (Exception e) {
         ConsultationChatInfoActivity.logger.error("Exception", e);
      }

   }
}
