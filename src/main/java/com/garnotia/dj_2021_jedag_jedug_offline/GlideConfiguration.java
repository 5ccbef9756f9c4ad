package com.garnotia.dj_2021_jedag_jedug_offline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    // decode images in full ARGB_8888 quality
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
