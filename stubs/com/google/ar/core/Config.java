// Stand-in for ARCore's Config.
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }
    public enum FocusMode { FIXED, AUTO }
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    public enum LightEstimationMode { DISABLED, ENVIRONMENTAL_HDR }

    DepthMode depthMode = DepthMode.DISABLED;
    FocusMode focusMode = FocusMode.FIXED;
    UpdateMode updateMode = UpdateMode.BLOCKING;
    /**
     * Light estimation starts DISABLED; ARCore's default, AMBIENT_INTENSITY, is absent from this
     * stub's enum.
     */
    LightEstimationMode lightEstimationMode = LightEstimationMode.DISABLED;

    Config() {}

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }
}
