// Stand-in for ARCore's Session.
package com.google.ar.core;

import android.content.Context;
import android.util.Size;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Session {
    private static final long FRAME_NS = 33_333_333L;

    private Config config = new Config();
    private boolean resumed = false;
    private CameraConfig cameraConfig = new CameraConfig(new Size(640, 480), new Size(640, 480));
    private long frameCount = 0;
    private int[] textureNames = new int[0];
    // Centred where the camera's optical axis meets the floor at y = -1.
    static final float FLOOR_Z = (float) -Math.sqrt(1 / 3.0);
    private final Plane floor = new Plane(new Pose(new float[] {0, -1.0f, FLOOR_Z}, new float[] {0, 0, 0, 1}));

    public Session(Context context) throws UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        Objects.requireNonNull(context, "context");
    }

    public Config getConfig() {
        return config;
    }

    public void configure(Config config) {
        // AUTOMATIC is refused with IllegalArgumentException; ARCore throws
        // UnsupportedConfigurationException for unsupported modes.
        if (config.depthMode == Config.DepthMode.AUTOMATIC) {
            throw new IllegalArgumentException("depth mode not supported");
        }
        this.config = config;
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        // Fixed false, unlike ARCore, which reports the device's support.
        return false;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        // Four fixed configs, filtered only by fps; ARCore lists what the device camera offers.
        CameraConfig[] all = {
            config(640, 480, CameraConfig.TargetFps.TARGET_FPS_30),
            config(1280, 720, CameraConfig.TargetFps.TARGET_FPS_30),
            config(1920, 1080, CameraConfig.TargetFps.TARGET_FPS_30),
            config(640, 480, CameraConfig.TargetFps.TARGET_FPS_60),
        };
        List<CameraConfig> result = new ArrayList<>();
        for (CameraConfig c : all) {
            if (filter.targetFps.contains(c.targetFps)) {
                result.add(c);
            }
        }
        return result;
    }

    private static CameraConfig config(int w, int h, CameraConfig.TargetFps fps) {
        return new CameraConfig(new Size(w, h), new Size(w, h), fps);
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setCameraTextureNames(int[] textureNames) {
        this.textureNames = textureNames.clone();
    }

    public Frame update() {
        if (!resumed) {
            throw new IllegalStateException("session is paused");
        }
        frameCount++;
        // The nth update is stamped n × 33,333,333 ns even at 60 fps; ARCore uses the capture
        // time.
        return new Frame(frameCount, frameCount * FRAME_NS, cameraConfig.getImageSize());
    }

    public <T> Collection<T> getAllTrackables(Class<T> type) {
        if (type == Plane.class) {
            return Collections.singletonList(type.cast(floor));
        }
        return Collections.emptyList();
    }
}
