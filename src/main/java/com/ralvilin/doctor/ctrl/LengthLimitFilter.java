/*
 * Limits text input by a weighted length, where ASCII and half-width kana count 1 and every other
 * char counts 2. filter works out how much weight remains once the replaced range is removed. It
 * then rejects, trims or passes the new text, and notifies an optional listener when it rejects or
 * trims.
 */
package com.ralvilin.doctor.ctrl;

import android.text.InputFilter;
import android.text.Spanned;

public  class     LengthLimitFilter extends InputFilter.LengthFilter {

    private int maxLength;

    public static boolean isWideChar(char c){
        if ((c >= 0x0020) && (c <= 0x007f)) {
            return false;   // ascii
        }
        if ((c >= 0xff61) && (c <= 0xff9f)) {
            return false;   // half-width kana
        }
        return true;
    }

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * Starts from the char count and adds 1 for each wide char, so "ab中" is 3 + 1 = 4. Null or
     * empty input gives 0.
     */
    public static int getByteLength(String value) {
        if (isEmpty(value)) {
            return 0;
        }
        int len = value.length();
        for (int i = 0; i < value.length(); i++) {
            if (isWideChar(value.charAt(i))) {
                len++;
            }
        }
        return len;
    }

    public interface OnLimitReachedListener {

        void onLimitReached();

    }

    public LengthLimitFilter(int max) {
        super(max);
        this.maxLength = max;
    }

    private OnLimitReachedListener listener;

    public void setOnLimitListener(OnLimitReachedListener listener) {
        this.listener = listener;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String scs = dest.subSequence(dstart,dend).toString();
        int nDstLen = getByteLength(scs);
        int nDstTotalLen = getByteLength(dest.toString());
        // The room left is the max minus the weight of the text that stays. Example: max 10 and a
        // dest weight of 8, of which 2 is being replaced, gives 10 - 6 = 4.
        int left = maxLength - (nDstTotalLen - nDstLen);

        String stext = source.subSequence(start,end).toString();

        int nModified = getByteLength(stext);

        int keep = left;
        if (keep <= 0) {
            if (this.listener != null) {
                this.listener.onLimitReached();
            }
            return "";
        } else if (keep < nModified) {
            // Walks the source adding each char's weight and stops before the first char that
            // would exceed the room, so index ends one past the last char kept.
            int index = start;
            int nKeep = 0;
            for (int i = start; i <= end; i++) {
                char c = source.charAt(i);
                if(isWideChar(c)){
                    nKeep += 2;
                }else{
                    nKeep += 1;
                }
                if (nKeep > keep) {
                    break;
                }
                index++;
            }
            // Drops a trailing high surrogate so that a surrogate pair is not split in half.
            if (index > start && Character.isHighSurrogate(source.charAt(index - 1))) {
                index--;
            }
            if (this.listener != null) {
                this.listener.onLimitReached();
            }
            return source.subSequence(start, index);
        } else {
            // Returning null accepts the source unchanged, as InputFilter defines.
            return null;
        }
    }

}
