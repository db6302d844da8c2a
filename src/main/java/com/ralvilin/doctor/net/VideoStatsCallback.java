package com.ralvilin.doctor.net;

/**
 * Observer for the video play report: the answer carries nothing the screen uses.
 */
public class VideoStatsCallback extends ResponseCallback<BaseResponse<Object>> {

    @Override
    protected void onResult(BaseResponse<Object> value) {
    }
}
