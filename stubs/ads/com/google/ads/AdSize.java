/*
 * Stand-in for the ad SDK's AdSize (the ad service is not rebuilt here): only the banner size
 * that NVSActivity asks for.
 */
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
