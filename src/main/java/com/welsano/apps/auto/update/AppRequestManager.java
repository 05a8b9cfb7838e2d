package com.welsano.apps.auto.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.l;
import com.bumptech.glide.p.h;
import com.bumptech.glide.p.m;
import com.bumptech.glide.s.f;

/**
 * Request manager that hands out AppRequestBuilder instead of the base builder type.
 */
public class AppRequestManager extends l {
    public AppRequestManager(com.bumptech.glide.c_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        // Passes the manager's own glide instance and context fields, so every builder this
        // manager creates shares them.
        return new AppRequestBuilder<ResourceType>(b, this, resourceClass, c);
    }

    @Override
    public AppRequestBuilder<Bitmap> b() {
        // The cast holds because these base helpers build their request through a(Class), which
        // this class overrides.
        return (AppRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public AppRequestBuilder<Drawable> c() {
        return (AppRequestBuilder<Drawable>) super.c();
    }

    @Override
    public AppRequestBuilder<Drawable> d(Drawable drawable) {
        return (AppRequestBuilder<Drawable>) super.d(drawable);
    }

    @Override
    protected void a(f requestOptions) {
        // Options of any other type are copied into the app's own options type
        if (requestOptions instanceof AppRequestOptions) {
            super.a(requestOptions);
        } else {
            // Copies the foreign options onto a fresh AppRequestOptions; the argument itself is
            // left as it was.
            super.a(new AppRequestOptions().a(requestOptions));
        }
    }
}
