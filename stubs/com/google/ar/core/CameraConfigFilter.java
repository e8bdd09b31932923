// Stand-in for ARCore's CameraConfigFilter.
package com.google.ar.core;

import java.util.EnumSet;

public class CameraConfigFilter {
    EnumSet<CameraConfig.TargetFps> targetFps = EnumSet.allOf(CameraConfig.TargetFps.class);

    /**
     * Unlike ARCore's filter, which is bound to its session, this stub ignores the session.
     */
    public CameraConfigFilter(Session session) {}

    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> fps) {
        targetFps = EnumSet.copyOf(fps);
        return this;
    }
}
