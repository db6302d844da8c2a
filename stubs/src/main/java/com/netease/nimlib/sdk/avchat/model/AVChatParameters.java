// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatParameters): typed keys
// for AVChatManager.setParameter. The stand-in keeps the values; with no media they change nothing.
package com.netease.nimlib.sdk.avchat.model;

public final class AVChatParameters {
    private AVChatParameters() {
    }

    /** A parameter key with the type of its value. */
    public static final class Key<T> {
        private final String name;

        Key(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }

    public static final Key<Boolean> KEY_AUDIO_REPORT_SPEAKER = new Key<>("audio_report_speaker");
    public static final Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("session_multi_mode_user_role");
    public static final Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<>("video_fixed_crop_ratio");
    public static final Key<Boolean> KEY_VIDEO_ROTATE_IN_RENDING = new Key<>("video_rotate_in_rending");
}
