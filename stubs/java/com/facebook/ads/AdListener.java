/*
 * Stand-in for the Facebook Audience Network SDK: the served one reaches for its ad network when
 * it loads, so it is not used. No ad network is behind this one: a load succeeds with a blank ad.
 */
package com.facebook.ads;

public interface AdListener {

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);
}
