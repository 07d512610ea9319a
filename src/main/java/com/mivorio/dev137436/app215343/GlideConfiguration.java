package com.mivorio.dev137436.app215343;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
    // Prefer full 32-bit ARGB_8888 bitmaps, at four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
