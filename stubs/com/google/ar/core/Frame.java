// Stand-in for ARCore's Frame.
package com.google.ar.core;

import android.util.Size;

import com.google.ar.core.exceptions.NotYetAvailableException;

public class Frame {
    private final long number;
    private final long timestamp;
    private final Size size;
    private final Camera camera;

    Frame(long number, long timestamp, Size size) {
        this.number = number;
        this.timestamp = timestamp;
        this.size = size;
        this.camera = new Camera(size.getWidth(), size.getHeight());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Never throws here; ARCore throws NotYetAvailableException until an image is ready.
     */
    public android.media.Image acquireCameraImage() throws NotYetAvailableException {
        return new GeneratedImage(size.getWidth(), size.getHeight(), timestamp, (int) number);
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud();
    }
}
