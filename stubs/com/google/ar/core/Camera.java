// Stand-in for ARCore's Camera.
package com.google.ar.core;

public class Camera {
    // At the origin, looking down at the floor ahead: -60 degrees about X.
    private static final Pose DOWN = new Pose(new float[] {0, 0, 0}, new float[] {-0.5f, 0, 0, (float) Math.sqrt(0.75)});

    private final CameraIntrinsics intrinsics;

    Camera(int width, int height) {
        intrinsics = new CameraIntrinsics(new float[] {0.8f * width, 0.8f * width},
                new float[] {width / 2f, height / 2f}, new int[] {width, height});
    }

    public Pose getPose() {
        return DOWN;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return TrackingFailureReason.NONE;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return intrinsics;
    }
}
