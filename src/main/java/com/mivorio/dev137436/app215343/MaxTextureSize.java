/*
 * Shares the last read texture limits through two static fields, which are 0 until a value is
 * stored.
 */
package com.mivorio.dev137436.app215343;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public final class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;

    private MaxTextureSize() {
    }
}
