package com.calvatia.ringing.flashlight.bus;

/**
 * Posted when the "persistence" setting changes, so a lit TorchService moves in or out of the
 * foreground.
 */
public class PersistenceChangeEvent {

    public final boolean persistence;

    public PersistenceChangeEvent(boolean persistence) {
        this.persistence = persistence;
    }
}
