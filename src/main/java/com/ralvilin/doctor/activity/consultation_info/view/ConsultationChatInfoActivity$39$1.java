package com.ralvilin.doctor.activity.consultation_info.view;

import android.content.Context;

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
 * images. onError(Throwable) logs and counts the failed image, so the images that did compress are
 * still sent.
 */
class ConsultationChatInfoActivity$39$1 implements OnCompressListener {
   final ConsultationChatInfoActivity$39 task;
   private int compressedCount;
   List<KeyValue> compressedImages;

   ConsultationChatInfoActivity$39$1(ConsultationChatInfoActivity$39 task) {
      this.task = task;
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
      // For example, "cache/abc.jpg" becomes "cache/abc", and that new path is what gets sent if the rename succeeds.
      File sentFile = this.isCacheFile(file) && file.renameTo(renamedFile) ? renamedFile : file;
      ConsultationChatInfoActivity.logger.debug("Compress path is {}.", sentFile.getPath());
      ++this.compressedCount;
      KeyValue image = new KeyValue();
      image.setValue("image").setKey(sentFile.getPath());
      this.compressedImages.add(image);
      this.sendIfComplete();
   }

   private boolean isCacheFile(File file) {
      // Only Luban's own output, written into the "image_cache" target dir of $39, is renamed.
      return file.getPath().startsWith(this.task.activity.getDir("image_cache", Context.MODE_PRIVATE).getAbsolutePath());
   }

   private void sendIfComplete() {
      // Equality, not >=, so the send happens once, on the exact count.
      if (this.task.images.size() == this.compressedCount && !this.compressedImages.isEmpty()) {
         DoctorInfo doctorInfo = SessionManager.getUserProfile(this.task.activity);
         MessageContent.ExtraInfo extraInfo = new MessageContent.ExtraInfo();
         if (doctorInfo != null) {
            extraInfo.setHospital(doctorInfo.getHospitalName()).setIcon(doctorInfo.getAvatarUrl());
         } else {
            extraInfo.setHospital("").setIcon("");
         }

         extraInfo.setAppliedId(this.task.activity.getMainBean().getAppliedDoctorId()).setConsultationId(this.task.activity.getMainBean().getConsultationId());
         ChatMessageManager.getInstance().sendFiles(this.task.activity.consultationChatId, this.compressedImages, extraInfo.toMap());
         this.task.activity.readLocalMessages(true);
      }

   }

   @Override
   public void onError(Throwable e) {
      ConsultationChatInfoActivity.logger.error("Throwable", e);
      ++this.compressedCount;
      this.sendIfComplete();
   }
}
