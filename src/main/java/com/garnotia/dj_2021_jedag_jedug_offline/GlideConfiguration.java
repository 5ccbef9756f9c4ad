/*
 * Glide module that makes Glide prefer full ARGB_8888 decoding over lower-quality formats and adds
 * no components of its own.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    // decode images in full ARGB_8888 quality
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
