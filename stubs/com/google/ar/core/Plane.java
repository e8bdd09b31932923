// Stand-in for ARCore's Plane.
package com.google.ar.core;

public class Plane {
    private final Pose centerPose;

    Plane(Pose centerPose) {
        this.centerPose = centerPose;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /**
     * Fixed null, unlike ARCore after merges.
     */
    public Plane getSubsumedBy() {
        return null;
    }

    public Pose getCenterPose() {
        return centerPose;
    }
}
