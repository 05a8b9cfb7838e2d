/*
 * Declares an app-level Glide module with no overrides, so every setting comes from
 * AppGlideModule.
 */
package com.welsano.apps.auto.update;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
