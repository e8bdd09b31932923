// Stand-in for ARCore's CameraConfig.
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

public class CameraConfig {
    public enum TargetFps { TARGET_FPS_30, TARGET_FPS_60 }

    private final Size imageSize;
    private final Size textureSize;
    final TargetFps targetFps;

    public CameraConfig(Size imageSize, Size textureSize) {
        this(imageSize, textureSize, TargetFps.TARGET_FPS_30);
    }

    CameraConfig(Size imageSize, Size textureSize, TargetFps targetFps) {
        this.imageSize = imageSize;
        this.textureSize = textureSize;
        this.targetFps = targetFps;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Size getTextureSize() {
        return textureSize;
    }

    public Range<Integer> getFpsRange() {
        int fps = targetFps == TargetFps.TARGET_FPS_60 ? 60 : 30;
        return new Range<>(fps, fps);
    }
}
