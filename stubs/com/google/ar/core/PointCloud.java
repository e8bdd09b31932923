// Stand-in for ARCore's PointCloud.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud implements AutoCloseable {
    // x, y, z, confidence: a small grid on the floor plane at y = -1, around its centre.
    private final float[] points = new float[9 * 4];
    private final int[] ids = new int[9];

    PointCloud() {
        for (int i = 0; i < ids.length; i++) {
            points[i * 4] = (i % 3 - 1) * 0.5f;
            points[i * 4 + 1] = -1.0f;
            points[i * 4 + 2] = (i / 3 - 1) * 0.5f + Session.FLOOR_Z;
            points[i * 4 + 3] = 1.0f - 0.05f * i;
            ids[i] = i + 1;
        }
    }

    public FloatBuffer getPoints() {
        return FloatBuffer.wrap(points.clone());
    }

    public IntBuffer getIds() {
        return IntBuffer.wrap(ids.clone());
    }

    @Override
    public void close() {}
}
