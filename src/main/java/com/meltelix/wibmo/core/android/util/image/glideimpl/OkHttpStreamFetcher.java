/*
 * Fetches one image URL synchronously through an OkHttp client and gives Glide the response body
 * as a length-aware stream. loadData makes the call and keeps the body and the stream in fields.
 * cleanup later closes both, so the connection is released only if cleanup follows loadData. getId
 * returns the URL's cache key, so fetches of the same URL share that key.
 */
package com.meltelix.wibmo.core.android.util.image.glideimpl;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpStreamFetcher implements DataFetcher {
    private OkHttpClient client;
    private GlideUrl url;
    private InputStream stream;
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
        super();
        this.client = client;
        this.url = url;
    }

    @Override
    public final Object loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url.toStringUrl());
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // The body is stored before the status check so that cleanup can still close it when a
        // failed response throws below.
        responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }
        long contentLength = responseBody.contentLength();
        // OkHttp reports -1 as the content length when the response gives none; the value is
        // passed on unchanged.
        stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return stream;
    }

    @Override
    public final void cancel() {
    }

    // Releases the stream and the response body.
    @Override
    public final void cleanup() {
        // Each close has its own try block, so a failure while closing the stream still lets the
        // response body be closed.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }

        try {
            if (responseBody != null) {
                responseBody.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final String getId() {
        return url.getCacheKey();
    }

}
