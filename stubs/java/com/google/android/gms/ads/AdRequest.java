/*
 * Stand-in for the Google Mobile Ads SDK (the served 8.4.0 lacks reward.*, newer ones need AndroidX
 * and Play services). No ad network is behind it: a load succeeds at once with a blank ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
