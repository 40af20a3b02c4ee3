/*
 * Registers OkHttpUrlLoader.Factory with Glide so that GlideUrl models are read as InputStreams
 * through OkHttp. applyOptions leaves Glide's builder settings unchanged.
 */
package com.meltelix.wibmo.core.android.util.image.glideimpl;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide module that loads URLs with OkHttp.
 */
public class OkHttpGlideModule implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public final void registerComponents(Context context, Glide registry) {
        registry.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(context));
    }
}
