/*
 * Stand-in for the Google Mobile Ads listener.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
