/*
 * OkHttp interceptor that forces a no-cache Cache-Control header onto outgoing GET requests and
 * onto every response coming back down the chain.
 */
package com.meltelix.wibmo.backend;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class NoCacheInterceptor implements Interceptor {

    private Context context;

    public NoCacheInterceptor(Context context) {
        this.context = context;
    }

    // Adds "Cache-Control: no-cache" to GET requests and to every response.
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (request.method().equals("GET")) {
            // header() replaces any Cache-Control value already set, unlike addHeader; POST and
            // other methods pass through unchanged.
            request = request.newBuilder()
                    .header("Cache-Control", "no-cache")
                    .build();
        }

        Response.Builder builder = chain.proceed(request).newBuilder();
        builder.header("Cache-Control", "no-cache");
        return builder.build();
    }
}
