// Stand-in for Fast Android Networking's request: okhttp GET/form POST, Gson-parsed, answered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import java.io.IOException;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson G = new Gson();
    private final String url;
    private final RequestBody body;

    ANRequest(String u, RequestBody b) { url = u; body = b; }

    public static class Builder {
        private final String url;
        private final FormBody.Builder form;

        public Builder(String url, boolean post) { this.url = url; form = post ? new FormBody.Builder() : null; }

        public Builder addBodyParameter(Map<String, String> m) {
            for (Map.Entry<String, String> e : m.entrySet()) form.add(e.getKey(), e.getValue());
            return this;
        }

        public ANRequest build() { return new ANRequest(url, form == null ? null : form.build()); }
    }

    public <T> void getAsObject(Class<T> c, ParsedRequestListener<T> l) {
        try {
            HttpUrl u = HttpUrl.get(url);
            // When the androidnetworking.host system property is set, its scheme, host and port
            // replace those of every request URL, while path and query stay; the library has no
            // such redirect.
            String h = System.getProperty("androidnetworking.host");
            if (h != null) {
                HttpUrl x = HttpUrl.get(h);
                u = u.newBuilder().scheme(x.scheme()).host(x.host()).port(x.port()).build();
            }
            CLIENT.newCall(new Request.Builder().url(u).method(body == null ? "GET" : "POST", body).build()).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) { fail(l, e); }

                public void onResponse(Call call, Response r) {
                    try (ResponseBody b = r.body()) {
                        String s = b.string();
                        int code = r.code();
                        if (r.isSuccessful()) {
                            T t = G.fromJson(s, c);
                            post(() -> l.onResponse(t));
                        } else post(() -> l.onError(new ANError(code, s, r.message())));
                    } catch (Exception e) { fail(l, e); }
                }
            });
        } catch (Exception e) { fail(l, e); }
    }

    private static void fail(ParsedRequestListener<?> l, Exception e) { post(() -> l.onError(new ANError(0, null, e.getMessage()))); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
