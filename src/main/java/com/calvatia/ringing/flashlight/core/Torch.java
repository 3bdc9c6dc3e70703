/*
 * Declares a flashlight contract: initialise, switch on or off, query state, release.
 */
package com.calvatia.ringing.flashlight.core;

public interface Torch {

    void init();

    void toggle(boolean mode);

    boolean isOn();

    void tearDown();
}
