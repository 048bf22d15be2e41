/*
 * Glide module that sets the bitmap decode format to ARGB_8888, favouring image quality over
 * memory.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // prefer highest quality
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
