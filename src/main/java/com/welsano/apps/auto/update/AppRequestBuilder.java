package com.welsano.apps.auto.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.h;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.s.a_2;

/**
 * Request builder whose overrides narrow each return type so fluent chains stay typed as
 * AppRequestBuilder.
 */
public class AppRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * Package-private, so the request manager in this package is the normal way to create one.
     */
    AppRequestBuilder(com.bumptech.glide.c_2 glide, l requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> C() {
        // The casts rely on the base returning this builder or a clone of it; both keep the
        // runtime subclass.
        return (AppRequestBuilder<TranscodeType>) super.C();
    }

    @Override
    public AppRequestBuilder<TranscodeType> D() {
        return (AppRequestBuilder<TranscodeType>) super.D();
    }

    @Override
    public AppRequestBuilder<TranscodeType> E() {
        return (AppRequestBuilder<TranscodeType>) super.E();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    /**
     * Sets the load source; this is returned directly instead of casting the super result.
     */
    @Override
    public AppRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.a(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(h priority) {
        return (AppRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> a(com.bumptech.glide.load.h<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(g key) {
        return (AppRequestBuilder<TranscodeType>) super.a(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(boolean skip) {
        return (AppRequestBuilder<TranscodeType>) super.a(skip);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Class<?> clazz) {
        return (AppRequestBuilder<TranscodeType>) super.a(clazz);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(j strategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(com.bumptech.glide.load.q.d.l downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(m<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }

    /**
     * Returns this directly, so the transition options mutate this builder in place rather than a
     * copy.
     */
    @Override
    public AppRequestBuilder<TranscodeType> a(com.bumptech.glide.m<?, ? super TranscodeType> transitionOptions) {
        super.a(transitionOptions);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(boolean isModelCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.b(isModelCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(com.bumptech.glide.s.e<TranscodeType> requestListener) {
        super.a(requestListener);
        return this;
    }
}
