// Stand-in for xUtils 2's request callback (com.lidroid.xutils, served by no registry); all calls
// arrive on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** total is -1 while the length is unknown. */
    public void onLoading(long total, long current, boolean isUploading) {
    }
}
