package com.calvatia.ringing.flashlight;

/**
 * Intent actions shared by the screens and TorchService.
 */
public final class Constants {

    public static final String ACTION_START_SERVICE = "com.calvatia.ringing.flashlight.action.START_SERVICE";

    private Constants() {
    }
}
