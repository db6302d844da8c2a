// Stand-in for ExoPlayer r1's VerboseLogUtil (com.google.android.exoplayer): which log tags print
// verbose output.
package com.google.android.exoplayer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class VerboseLogUtil {

    private static volatile Set<String> enabledTags = new HashSet<>();
    private static volatile boolean enableAllTags;

    private VerboseLogUtil() {
    }

    public static void setEnabledTags(String... tags) {
        enabledTags = new HashSet<>(Arrays.asList(tags));
        enableAllTags = false;
    }

    public static void setEnableAllTags(boolean enable) {
        enableAllTags = enable;
    }

    public static boolean isTagEnabled(String tag) {
        return enableAllTags || enabledTags.contains(tag);
    }

    public static boolean areAllTagsEnabled() {
        return enableAllTags;
    }
}
