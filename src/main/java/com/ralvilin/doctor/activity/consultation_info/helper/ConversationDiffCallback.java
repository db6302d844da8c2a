/*
 * Tells DiffUtil how two snapshots of conversation messages differ, so a list adapter can update
 * only the changed rows. DiffUtil asks for both sizes, calls areItemsTheSame on position pairs,
 * and calls areContentsTheSame only for pairs judged to be the same item. Item identity rests on
 * room id, and content equality on a long field-by-field comparison of the message, with position
 * 0 in both lists treated as fixed. Both lists are held by reference, so they must not change
 * while the diff runs.
 */
package com.ralvilin.doctor.activity.consultation_info.helper;

import android.text.TextUtils;

import com.ralvilin.doctor.activity.conversation.bean.Message2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationDiffCallback extends android.support.v7.util.DiffUtil.Callback {

    private List<Message2> oldList;
    private List<Message2> newList;
    private static Logger logger = LoggerFactory.getLogger(ConversationDiffCallback.class);

    /**
     * Both lists must be non-null, since every callback reads their sizes or elements directly.
     */
    public ConversationDiffCallback(List<Message2> oldList, List<Message2> newList){
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        logger.debug("Get old list size is {}.",oldList.size());
        return oldList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Message2 oldItem = oldList.get(oldItemPosition);
        Message2 newItem = newList.get(newItemPosition);
        // sameRoom is false when either room id is null, so messages without a room never match by
        // identity. Example: with 3 old and 4 new messages, old 2 against new 3 compares room ids,
        // while with equal sizes every pair returns true and all differences are left to
        // areContentsTheSame.
        boolean sameRoom = !(oldItem.getRoomId() == null || newItem.getRoomId() == null) && ((oldItem.getRoomId().equals(newItem.getRoomId())));
        // Only compared when the list sizes differ and not both positions are the first one
        return oldList.size() != newList.size() && (oldItemPosition != 0 || newItemPosition != 0) ? sameRoom : true;

    }

    @Override
    public int getNewListSize() {
        logger.debug("Get new list size is {}.",newList.size());
        return newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // The first row in both lists always counts as unchanged, so it is never rebound for
        // content.
        if (oldItemPosition == 0 && newItemPosition == 0) {
            return true;
        }
        Message2 oldItem = oldList.get(oldItemPosition);
        Message2 newItem = newList.get(newItemPosition);
        boolean result;
        // TextUtils.equals counts two nulls as equal, so a field absent on both sides matches, and
        // two attachments that both lack a url already satisfy the url clause. Any exception
        // thrown while reading the fields counts as changed, so the row is redrawn instead of the
        // diff failing.
        try {
            // For file and image, equal url, local path or thumbnail path is enough; audio needs equal url
            // or local path. Both absent also matches, but one absent does not. Timestamps must be
            // exactly equal, and so must the send and attachment statuses, which the row's resend
            // mark shows.
            if(TextUtils.equals(oldItem.getRoomId(), newItem.getRoomId())
                && TextUtils.equals(oldItem.getContentJson(),newItem.getContentJson())
                && TextUtils.equals(oldItem.getMsgType(),newItem.getMsgType())
                && TextUtils.equals(oldItem.getText(),newItem.getText())
                && TextUtils.equals(oldItem.getTime(),newItem.getTime())
                && oldItem.getTimestamp() == newItem.getTimestamp()
                && TextUtils.equals(oldItem.getPushType(),newItem.getPushType())
                && TextUtils.equals(oldItem.getExtra(),newItem.getExtra())
                && TextUtils.equals(oldItem.getGroupName(),newItem.getGroupName())
                && TextUtils.equals(oldItem.getListenStatus(), newItem.getListenStatus())
                && TextUtils.equals(oldItem.getStatus(), newItem.getStatus())
                && TextUtils.equals(oldItem.getAttachStatus(), newItem.getAttachStatus())
                && ((oldItem.getFile() == null && newItem.getFile() == null)
                || (oldItem.getFile() != null && newItem.getFile() != null && TextUtils.equals(oldItem.getFile().getUrl(),newItem.getFile().getUrl()))
                || (oldItem.getFile() != null && newItem.getFile() != null && TextUtils.equals(oldItem.getFile().getLocalPath(),newItem.getFile().getLocalPath()))
                || (oldItem.getFile() != null && newItem.getFile() != null && TextUtils.equals(oldItem.getFile().getThumbLocalPath(),newItem.getFile().getThumbLocalPath())))
                && ((oldItem.getImage() == null && newItem.getImage() == null)
                || (oldItem.getImage() != null && newItem.getImage() != null && TextUtils.equals(oldItem.getImage().getUrl(),newItem.getImage().getUrl()))
                || (oldItem.getImage() != null && newItem.getImage() != null && TextUtils.equals(oldItem.getImage().getLocalPath(),newItem.getImage().getLocalPath()))
                || (oldItem.getImage() != null && newItem.getImage() != null && TextUtils.equals(oldItem.getImage().getThumbLocalPath(),newItem.getImage().getThumbLocalPath())))
                    && ((oldItem.getAudio() == null && newItem.getAudio() == null)
                    || (oldItem.getAudio() != null && newItem.getAudio() != null) && TextUtils.equals(oldItem.getAudio().getUrl(),newItem.getAudio().getUrl())
                    || (oldItem.getAudio() != null && newItem.getAudio() != null) && TextUtils.equals(oldItem.getAudio().getLocalPath(),newItem.getAudio().getLocalPath())))
            {
                // Message content is checked last: both absent, or both present with equal content
                // text.
                if((oldItem.getMessageContent() == null && newItem.getMessageContent() == null) ||(oldItem.getMessageContent() != null && newItem.getMessageContent() != null && TextUtils.equals(oldItem.getMessageContent().getContent(),newItem.getMessageContent().getContent())))
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }else {
                result = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
