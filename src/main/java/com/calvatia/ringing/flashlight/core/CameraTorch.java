package com.calvatia.ringing.flashlight.core;

import android.hardware.Camera;

import com.calvatia.ringing.flashlight.util.Logcat;

/**
 * Torch over the legacy android.hardware.Camera API, the same API FlashManager blinks with. The
 * camera is held from init to tearDown; without a camera toggle only records the state.
 */
@SuppressWarnings("deprecation")
public class CameraTorch implements Torch {

    private Camera camera;
    private Camera.Parameters params;
    private boolean on;

    @Override
    public void init() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            params = camera.getParameters();
            camera.startPreview();
        } catch (RuntimeException e) {
            Logcat.v("Torch: no camera " + e);
            camera = null;
        }
    }

    @Override
    public void toggle(boolean mode) {
        on = mode;
        if (camera == null) {
            return;
        }
        try {
            params.setFlashMode(mode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logcat.v("Torch: toggle failed " + e);
        }
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public void tearDown() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
