/*
 * Lazily builds one shared Retrofit instance on the first create call and caches one proxy per
 * service interface, so repeated calls return the same object. Every request passes through
 * SessionInterceptor. It sets the Cookie header from the shared session cookie, loading the saved
 * token when that is empty, and an X-App header with version code, app tag and language. When a
 * response sets cookies, they replace the session cookie and are saved.
 */
package com.ralvilin.doctor.net;

import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. Requests carry the same session cookie and X-App header as
 * GetRequest/PostRequest; a cookie the server sets becomes the shared session cookie.
 */
public class ApiClient {

    private static final String BASE_URL = "https://api.example/app/";

    private static Retrofit retrofit;
    /**
     * Keyed by interface class; only read and written inside the synchronized create.
     */
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Being synchronized also covers getRetrofit's lazy setup, since create is its only caller.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <S> S create(Class<S> service) {
        Object instance = services.get(service);
        if (instance == null) {
            instance = getRetrofit().create(service);
            services.put(service, instance);
        }
        return (S) instance;
    }

    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            // A request that exceeds these limits (15 s connect, 30 s read) fails with
            // SocketTimeoutException, which ResponseCallback reports with its own code.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new SessionInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static class SessionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            App context = App.getInstance();
            // An empty cookie means no session is held in memory yet, so the saved token is loaded
            // before the request is sent.
            if (HttpSession.cookie.length() == 0) {
                HttpSession.cookie = Utils2.getToken(context);
            }
            // header() replaces any header of the same name already on the request, so each call
            // sends exactly one Cookie and one X-App value.
            Request request = chain.request().newBuilder()
                    .header("Cookie", HttpSession.cookie)
                    .header("X-App", "ver=" + Utils2.getVersionCode(context) + ",type=" + SessionManager.getAppTag()
                            + ",lang=" + LanguageManager.getInstance().getLanguage(context))
                    .build();
            Response response = chain.proceed(request);
            StringBuilder cookies = new StringBuilder();
            for (String setCookie : response.headers("Set-Cookie")) {
                // Keeps only the name=value part before the first ';' of each Set-Cookie, e.g.
                // "SID=a; Path=/" and "L=x" give "SID=a;L=x;".
                int end = setCookie.indexOf(';');
                cookies.append(end >= 0 ? setCookie.substring(0, end) : setCookie).append(";");
            }
            // Only a response that sets at least one cookie changes the session, and then the
            // whole string is replaced, not merged, so cookies it leaves out are dropped.
            if (cookies.length() > 0) {
                HttpSession.cookie = cookies.toString();
                Utils2.saveToken(context, HttpSession.cookie);
            }
            return response;
        }
    }
}
