/*
 * Three package-private entry points forward a camera frame to the same native setFrame call. They
 * differ only in how much optional data they pass, and each absent array goes as null with its
 * count as 0.
 */
package com.jalvolix.ar;

// Hands each camera frame with its pose (column-major, all zeros while not tracking) to the
// engine.
class CameraController {

    static void setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(
            byte[] data, int length, int width, int height, int colorFormat, float[] pose,
            float[] intrinsic, float[] points, int[] pointIds, int pointCount,
            float[] planes, int planeCount, long timestamp) {
        MaxstARJNI.setFrame(data, length, width, height, colorFormat, pose, intrinsic,
                points, pointIds, pointCount, planes, planeCount, timestamp);
    }

    static void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(
            byte[] data, int length, int width, int height, int colorFormat, float[] pose,
            float[] intrinsic, long timestamp) {
        // No point cloud and no planes here, so both arrays go as null and both counts as 0.
        MaxstARJNI.setFrame(data, length, width, height, colorFormat, pose, intrinsic,
                null, null, 0, null, 0, timestamp);
    }

    static void setNewFusionCameraFrameAndPoseAndTimestamp(
            byte[] data, int length, int width, int height, int colorFormat, float[] pose,
            long timestamp) {
        // Intrinsics are left out as well, so only the image, pose and timestamp reach setFrame.
        MaxstARJNI.setFrame(data, length, width, height, colorFormat, pose, null,
                null, null, 0, null, 0, timestamp);
    }
}
