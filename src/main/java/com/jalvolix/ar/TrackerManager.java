package com.jalvolix.ar;

public class TrackerManager {

    public enum TrackingOption {
        NORMAL_TRACKING(1);

        private final int value;

        TrackingOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final TrackerManager instance = new TrackerManager();

    public static TrackerManager getInstance() {
        return instance;
    }

    // 512: surface (SLAM) tracker, 8: tracker on a saved map.
    public void startTracker(int trackerType) {
        MaxstARJNI.startTracker(trackerType);
    }

    public void stopTracker() {
        MaxstARJNI.stopTracker();
    }

    public void destroyTracker() {
        MaxstARJNI.destroyTracker();
    }

    public void findSurface() {
        MaxstARJNI.findSurface(true);
    }

    public void quitFindingSurface() {
        MaxstARJNI.findSurface(false);
    }

    public void setTrackingOption(TrackingOption option) {
        MaxstARJNI.setTrackingOption(option.getValue());
    }

    // A JSON command (starting with "{") or the path of a map file for loadTrackerData.
    public void addTrackerData(String pathOrCommand, boolean isAndroidAssetPath) {
        MaxstARJNI.addTrackerData(pathOrCommand);
    }

    public void loadTrackerData() {
        MaxstARJNI.loadTrackerData();
    }

    // Null when there is no surface or no camera frame yet.
    public SurfaceThumbnail saveSurfaceData(String path) {
        return MaxstARJNI.saveSurfaceData(path);
    }

    // world gets the point on the surface under the screen pixel, or zeros when there is none.
    public void getWorldPositionFromScreenCoordinate(float[] screen, float[] world) {
        MaxstARJNI.getWorldPosition(screen, world);
    }

    // The renderer's one per-frame call, on the GL thread: feeds the latest camera frame to the
    // engine, then returns its result.
    public TrackingResult updateTrackingState() {
        CameraDevice.getInstance().update();
        return MaxstARJNI.updateTrackingState();
    }
}
