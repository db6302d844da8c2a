package com.ralvilin.doctor.activity.consultation_info.view;

import java.util.List;

import top.zibin.luban.Luban;

/**
 * Passes the activity, the images, 100 and the private "image_cache" directory, which getDir
 * creates if needed, to Luban, with $39$1 as the callback.
 */
class ConsultationChatInfoActivity$39 implements Runnable {
   final List val$images;
   final ConsultationChatInfoActivity this$0;

   ConsultationChatInfoActivity$39(final ConsultationChatInfoActivity activity, final List images) {
      this.this$0 = activity;
      this.val$images = images;
   }

   @Override
   public void run() {
      try {
         Luban.with(this$0).load(val$images)
                 .ignoreBy(100)
                 .setTargetDir(this$0.getDir("image_cache", 0).getAbsolutePath())
                 .setCompressListener(new ConsultationChatInfoActivity$39$1(this))
                 .launch();
      } catch (Exception e) {
         ConsultationChatInfoActivity.logger.error("Exception", e);
      }

   }
}
