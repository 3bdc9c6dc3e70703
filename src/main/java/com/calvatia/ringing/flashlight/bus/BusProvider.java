package com.calvatia.ringing.flashlight.bus;

import com.squareup.otto.Bus;

/**
 * The one Otto bus the screens, receivers and TorchService share. Otto's default enforcer
 * requires posting and registering on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
