// Stand-in for ARCore's ArCoreApk.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    public enum Availability { SUPPORTED_INSTALLED, SUPPORTED_NOT_INSTALLED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private ArCoreApk() {}

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Fixed SUPPORTED_INSTALLED; ARCore checks the device.
     */
    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}
