/*
 * Extends Glide's request manager so each builder it creates is an AppRequestBuilder, and default
 * options given to it are stored as AppRequestOptions.
 */
package com.welsano.apps.auto.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager, and passing this manager
        // binds the new builder's requests to it.
        return new AppRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        // The cast holds because these base helpers build their request through as(Class), which
        // this class overrides.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Drawable drawable) {
        // The base load(Drawable) goes through asDrawable and then the builder, so its result is
        // already the app type.
        return (AppRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options of any other type are copied into the app's own options type
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // The copy starts from default options and then takes every option that requestOptions
            // has set.
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }
}
