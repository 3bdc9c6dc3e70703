package com.calvatia.ringing.flashlight.bus;

/**
 * Asks TorchService to light (on) or darken the flash. mode is the picker position % 11:
 * 0 SOS, 1 steady, 2..10 strobe. persistence says whether the light may outlive the screen.
 */
public class ToggleRequestEvent2 {

    public final boolean on;
    public final boolean persistence;
    public final int mode;

    public ToggleRequestEvent2(boolean on, boolean persistence, int mode) {
        this.on = on;
        this.persistence = persistence;
        this.mode = mode;
    }
}
