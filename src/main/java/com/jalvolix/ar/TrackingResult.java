/*
 * Per-frame result of updateTrackingState: the tracking and surface flags, the projection and view
 * matrices, the box center and the anchors. The fields are final, but the getters return the
 * arrays themselves. MapCreationRenderer copies them into its own shared fields each frame and
 * reads them from there.
 */
package com.jalvolix.ar;

public class TrackingResult {

    private final boolean tracking;
    private final boolean surfaceFound;
    private final float[] projectionMatrix;
    private final float[] viewMatrix;
    private final float[] boxCenter;
    private final TagAnchor[] anchors;

    TrackingResult(boolean tracking, boolean surfaceFound, float[] projectionMatrix,
                   float[] viewMatrix, float[] boxCenter, TagAnchor[] anchors) {
        this.tracking = tracking;
        this.surfaceFound = surfaceFound;
        this.projectionMatrix = projectionMatrix;
        this.viewMatrix = viewMatrix;
        this.boxCenter = boxCenter;
        this.anchors = anchors;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean isSurfaceFound() {
        return surfaceFound;
    }

    // 16 floats, column-major.
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    // 16 floats, column-major: world to camera.
    public float[] getViewMatrix() {
        return viewMatrix;
    }

    /**
     * MapCreationRenderer copies three floats from it and draws its axis handles 0.25 away from
     * this point along x, y and z.
     */
    public float[] getBoxCenter() {
        return boxCenter;
    }

    public TagAnchor[] getAnchors() {
        return anchors;
    }
}
