/*
 * Supplies Glide with loaders that turn a GlideUrl into an OkHttpStreamFetcher. The public Factory
 * constructor gets its client from ServiceApiClient only once, and stores it in both Factory's
 * field and the outer static client. build and getResourceFetcher read that static field, so
 * loaders and fetchers share whatever client was assigned last.
 */
package com.meltelix.wibmo.core.android.util.image.glideimpl;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.meltelix.wibmo.core.ServiceApiClient;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public final class OkHttpUrlLoader implements ModelLoader {
    static OkHttpClient client;

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        // Lazy initialization.
        private static volatile OkHttpClient client;

        /**
         * This is double-checked locking. The volatile field lets later calls skip the lock once a
         * client is set, and the second null test inside the lock stops two threads from both
         * fetching a client.
         */
        private static OkHttpClient getDefaultClient() {
            if (client == null) {
                synchronized (OkHttpUrlLoader.Factory.class) {
                    if (client == null) {
                        client = OkHttpUrlLoader.client = ServiceApiClient.getClient();
                    }
                }
            }
            return client;
        }

        public Factory(Context context) {
            this(getDefaultClient());
        }

        // Stores the client shared by the loaders this factory builds.
        private Factory(OkHttpClient okHttpClient) {
            super();
            OkHttpUrlLoader.client = okHttpClient;
        }

        @Override
        public final ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new OkHttpUrlLoader(OkHttpUrlLoader.client);
        }

        @Override
        public final void teardown() {
        }

    }

    public OkHttpUrlLoader(OkHttpClient okHttpClient) {
        super();
        // This assigns the static field, so constructing any loader replaces the client that every
        // loader passes to new fetchers.
        client = okHttpClient;
    }

    @Override
    public final DataFetcher getResourceFetcher(Object model, int width, int height) {
        GlideUrl url = (GlideUrl) model;
        return new OkHttpStreamFetcher(client, url);
    }

}
