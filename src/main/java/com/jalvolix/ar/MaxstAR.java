package com.jalvolix.ar;

import android.content.Context;

public class MaxstAR {

    private static Context applicationContext = null;

    // The key goes to the engine as it is; nothing checks it.
    public static void init(Context context, String appKey) {
        applicationContext = context.getApplicationContext();
        MaxstARJNI.init(appKey);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void deinit() {
        MaxstARJNI.deinit();
        applicationContext = null;
    }

    public static void onPause() {
        MaxstARJNI.onPause();
    }

    // One of the Configuration.ORIENTATION_* values.
    public static void setScreenOrientation(int orientation) {
        MaxstARJNI.setScreenOrientation(orientation);
    }

    // Size of the GL surface, in pixels.
    public static void onSurfaceChanged(int width, int height) {
        MaxstARJNI.setSurfaceSize(width, height);
    }
}
