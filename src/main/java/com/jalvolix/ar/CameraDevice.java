/*
 * Process-wide singleton that holds at most one ARCore camera controller: start creates it lazily,
 * and stop stops it and clears the field. The GL-thread readers copy the volatile field into a
 * local once, so a concurrent stop cannot null it between their check and their call.
 */
package com.jalvolix.ar;

public class CameraDevice {

    private static final CameraDevice instance = new CameraDevice();

    private volatile ARCoreCameraController controller = null;

    public static CameraDevice getInstance() {
        return instance;
    }

    // A second start without stop reaches the open session and returns CameraAlreadyOpened.
    public synchronized ResultCode start(int cameraId, int width, int height) {
        if (controller == null) {
            controller = ARCoreCameraController.create();
        }
        return ResultCode.fromValue(controller.start(cameraId, width, height));
    }

    public synchronized void stop() {
        if (controller != null) {
            controller.stop();
            controller = null;
        }
    }

    public void setCalibrationData(int width, int height, float fx, float fy, float cx, float cy) {
        // The values are forwarded as they are, with no checks here.
        MaxstARJNI.setCalibration(width, height, fx, fy, cx, cy);
    }

    public int getCameraTexture() {
        ARCoreCameraController c = controller;
        // Returns -1 while no camera is open, and the renderer then draws no camera image.
        return c == null ? -1 : c.getCameraTexture();
    }

    // Runs on the GL thread, once per render frame.
    void update() {
        ARCoreCameraController c = controller;
        if (c != null) {
            c.update(false);
        }
    }
}
