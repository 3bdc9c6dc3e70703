/*
 * Stand-in for the Facebook Audience Network SDK: the served one reaches for its ad network when
 * it loads, so it is not used. No ad network is behind this one: a load succeeds with a blank ad.
 */
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
