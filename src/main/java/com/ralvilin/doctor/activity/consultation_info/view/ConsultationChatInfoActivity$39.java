package com.ralvilin.doctor.activity.consultation_info.view;

import java.util.List;

import top.zibin.luban.c;

/**
 * Passes the activity, the images, 100 and the private "image_cache" directory, which getDir
 * creates if needed, to c, with $39$1 as the callback.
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
         c.a(this$0).a(val$images)
                 .a(100)
                 .a(this$0.getDir("image_cache", 0).getAbsolutePath())
                 .a(new ConsultationChatInfoActivity$39$1(this))
                 .a();
      } catch (Exception e) {
         ConsultationChatInfoActivity.logger18.error("Exception", e);
      }

   }
}
