package com.welsano.apps.auto.update;

import android.graphics.Bitmap;

import com.bumptech.glide.h;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.s.a_2;
import com.bumptech.glide.s.f;

/**
 * Options type whose overrides only narrow the return type, so chained calls keep returning
 * AppRequestOptions instead of the base type.
 */
public final class AppRequestOptions extends f implements Cloneable {
    @Override
    public AppRequestOptions B() {
        // Returns this rather than casting the super result, so the call mutates and returns the
        // same instance.
        super.B();
        return this;
    }

    @Override
    public AppRequestOptions C() {
        // Each cast assumes the base method returns this object or a copy of it; a base that
        // returned a new plain instance would fail with ClassCastException here.
        return (AppRequestOptions) super.C();
    }

    @Override
    public AppRequestOptions D() {
        return (AppRequestOptions) super.D();
    }

    @Override
    public AppRequestOptions E() {
        return (AppRequestOptions) super.E();
    }

    @Override
    public AppRequestOptions a() {
        return (AppRequestOptions) super.a();
    }

    @Override
    public AppRequestOptions a(float sizeMultiplier) {
        return (AppRequestOptions) super.a(sizeMultiplier);
    }

    @Override
    public AppRequestOptions a(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    @Override
    public AppRequestOptions a(h priority) {
        return (AppRequestOptions) super.a(priority);
    }

    @Override
    public AppRequestOptions a(g key) {
        return (AppRequestOptions) super.a(key);
    }

    @Override
    public <Y> AppRequestOptions a(com.bumptech.glide.load.h<Y> option, Y value) {
        return (AppRequestOptions) super.a(option, value);
    }

    @Override
    public AppRequestOptions a(m<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    @Override
    public AppRequestOptions a(j strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    @Override
    public AppRequestOptions a(l downsampleStrategy) {
        return (AppRequestOptions) super.a(downsampleStrategy);
    }

    /**
     * Merges another options object into this one; the argument may be any options subtype.
     */
    @Override
    public AppRequestOptions a(a_2<?> requestOptions) {
        return (AppRequestOptions) super.a(requestOptions);
    }

    @Override
    public AppRequestOptions a(Class<?> clazz) {
        return (AppRequestOptions) super.a(clazz);
    }

    @Override
    public AppRequestOptions a(boolean skip) {
        return (AppRequestOptions) super.a(skip);
    }

    @Override
    public AppRequestOptions b(boolean enabled) {
        return (AppRequestOptions) super.b(enabled);
    }

    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }
}
