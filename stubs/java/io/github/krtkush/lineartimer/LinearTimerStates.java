/*
 * Stand-in for the LinearTimer library (not served): a real countdown with ticks, drawn as a ring
 * that fills from its pre-filled angle to 360 degrees.
 */
package io.github.krtkush.lineartimer;

public enum LinearTimerStates {
    INITIALIZED, ACTIVE, PAUSED, FINISHED
}
