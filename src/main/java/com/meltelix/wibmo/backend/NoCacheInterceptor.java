package com.meltelix.wibmo.backend;

import android.content.Context;

import java.io.IOException;

import okhttp3.s;
import okhttp3.x;
import okhttp3.z;

public final class NoCacheInterceptor implements s {

    private Context context;

    public NoCacheInterceptor(Context context) {
        this.context = context;
    }

    // Adds "Cache-Control: no-cache" to GET requests and to every response.
    @Override
    public final z intercept(s.a chain) throws IOException {
        x request = chain.a();

        // The method is compared with String.equals, which is case-sensitive, so only an exact
        // "GET" gets the request header; other methods pass through unchanged.
        if (request.b.equals("GET")) {
            request = request.a()
                    .a("Cache-Control", "no-cache")
                    .a();
        }

        z.a builder = chain.a(request).b();
        builder.f.c("Cache-Control", "no-cache");
        return builder.a();
    }
}
