// Stand-in for GSYVideoPlayer's progress listener (com.shuyu.gsyvideoplayer, served by no registry).
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
