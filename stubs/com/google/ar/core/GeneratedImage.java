// Stand-in for the camera image ARCore's Frame.acquireCameraImage() returns.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

class GeneratedImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Image.Plane[] planes;

    GeneratedImage(int width, int height, long timestamp, int shift) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        // Luma is a synthetic ramp, the low byte of col + row + frame number, not a real capture;
        // chroma is flat 128, so the image has no colour.
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = (byte) (col + row + shift);
            }
        }
        byte[] u = new byte[(width / 2) * (height / 2)];
        byte[] v = new byte[u.length];
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        planes = new Image.Plane[] {
            new GeneratedPlane(y, width), new GeneratedPlane(u, width / 2), new GeneratedPlane(v, width / 2)
        };
        mIsImageValid = true;
    }

    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTransform() {
        return 0;
    }

    public int getScalingMode() {
        return 0;
    }

    public Image.Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return planes.clone();
    }

    public void close() {
        mIsImageValid = false;
    }

    private static class GeneratedPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        GeneratedPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        public int getRowStride() {
            return rowStride;
        }

        public int getPixelStride() {
            return 1;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
