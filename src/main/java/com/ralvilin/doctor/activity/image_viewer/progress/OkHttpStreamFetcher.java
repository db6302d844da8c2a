/*
 * Glide fetcher that downloads an image url with OkHttp and hands Glide the body stream,
 * forwarding byte progress to a Handler as what-1 messages. loadStream builds a fresh client with
 * a ProgressInterceptor around the listener, keeps the Call and stream so cleanup can close and
 * cancel them, and reads the url as a local file when the network load fails. cancel only sets a
 * flag that loadStream checks after the call returns.
 */
package com.ralvilin.doctor.activity.image_viewer.progress;

import android.os.Handler;
import android.os.Message;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OkHttpStreamFetcher implements DataFetcher<InputStream> {

    private String url;
    private Handler handler;
    private Call call;
    private InputStream stream;
    private boolean cancelled;

    public OkHttpStreamFetcher(String url, Handler handler){
        this.url = url;
        this.handler = handler;
    }

    private ProgressListener createProgressListener(){
        return new ProgressListener() {
            @Override
            public void onProgress(long read, long total, boolean done) {
                // The final done callback is dropped; the Handler gets read and total in arg1 and
                // arg2, cut to int.
                if(handler!=null && !done){
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.arg1 = (int) read;
                    message.arg2 = (int) total;
                    handler.sendMessage(message);
                }
            }
        };
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        return loadStream(priority);
    }

    @Override
    public void cleanup() {
        // Both branches null the stream, so a second cleanup leaves it alone.
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException ignored) {
                stream = null;
            }
        }
        if (call != null) {
            call.cancel();
        }
    }

    public InputStream loadStream(Priority priority) throws Exception{

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(new ProgressInterceptor(createProgressListener()));

            call = client.newCall(request);
            Response response = call.execute();
            // A cancel that arrives while execute blocks is seen here: the body is closed and null
            // is returned.
            if(this.cancelled){
                response.body().close();
                return null;
            }
            if (!response.isSuccessful()){
                response.body().close();
                // A non-2xx code becomes an exception, which the catch below turns into the
                // local-file attempt.
                throw new IOException("Unexpected code " + response);
            }
            stream = response.body().byteStream();

        } catch (Exception e) {
            e.printStackTrace();
            // 网络加载失败时按本地文件路径读取
            try {
                // Any failure lands here, including a url that is a plain file path; if the file
                // can't be opened either, the original error is thrown.
                stream = new FileInputStream(new File(url));
            } catch (Exception e2) {
                e2.printStackTrace();
                throw e;
            }
        }
        return stream;
    }

    @Override
    public String getId() {
        // The url doubles as Glide's cache key.
        return url;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
