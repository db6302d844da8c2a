package com.ralvilin.doctor.activity.consultation_info.view;

import com.ralvilin.doctor.activity.conversation.bean.KeyValue;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.OnCompressListener;

/**
 * Collects each file passed to onSuccess(File) and sends them together once the count equals the size of
 * val$images. onError(Throwable) only logs, so one failed image keeps the count short and nothing is
 * sent.
 */
class ConsultationChatInfoActivity$39$1 implements OnCompressListener {
   final ConsultationChatInfoActivity$39 this$1;
   private int compressedCount;
   List<KeyValue> compressedImages;

   ConsultationChatInfoActivity$39$1(ConsultationChatInfoActivity$39 task) {
      this.this$1 = task;
      this.compressedCount = 0;
      this.compressedImages = new ArrayList<>();
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onSuccess(File file) {
      // Strip the last extension from the compressed file's name
      File renamedFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".")));
      // For example, "cache/abc.jpg" becomes "cache/abc", and that new path is what gets sent.
      file.renameTo(renamedFile);
      ConsultationChatInfoActivity.logger.debug("Compress path is {}.", renamedFile.getPath());
      ++this.compressedCount;
      KeyValue image = new KeyValue();
      image.setValue("image").setKey(renamedFile.getPath());
      this.compressedImages.add(image);
      // Equality, not >=, so the send happens once, on the exact count.
      if (this.this$1.val$images.size() == this.compressedCount) {
         DoctorInfo doctorInfo = SessionManager.getUserProfile(this.this$1.this$0);
         MessageContent.ExtraInfo extraInfo = new MessageContent.ExtraInfo();
         if (doctorInfo != null) {
            extraInfo.setHospital(doctorInfo.getHospitalName()).setIcon(doctorInfo.getAvatarUrl());
         } else {
            extraInfo.setHospital("").setIcon("");
         }

         extraInfo.setAppliedId(this.this$1.this$0.getMainBean().getTag()).setConsultationId(this.this$1.this$0.getMainBean().getTitle());
         ChatMessageManager.getInstance().sendFiles(this.this$1.this$0.consultationChatId, this.compressedImages, extraInfo.toMap());
         this.this$1.this$0.readLocalMessages(true);
      }

   }

   @Override
   public void onError(Throwable e) {
      ConsultationChatInfoActivity.logger.error("Throwable", e);
   }
}
