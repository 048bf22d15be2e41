package com.mivorio.dev137436.app445421;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565, but keeps alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888; // prefer highest quality
    }
}
