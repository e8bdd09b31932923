// Stand-in for ARCore's Pose.
package com.google.ar.core;

public class Pose {
    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float s = 2f / (x * x + y * y + z * z + w * w);
        float[] m = {
            1 - s * (y * y + z * z), s * (x * y + z * w), s * (x * z - y * w), 0,
            s * (x * y - z * w), 1 - s * (x * x + z * z), s * (y * z + x * w), 0,
            s * (x * z + y * w), s * (y * z - x * w), 1 - s * (x * x + y * y), 0,
            t[0], t[1], t[2], 1
        };
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
