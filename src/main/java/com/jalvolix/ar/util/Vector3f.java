/*
 * Immutable 3D float vector with accessors and a dot product.
 */
package com.jalvolix.ar.util;

public class Vector3f {

    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    /**
     * Sum of the component products, e.g. (1,2,3)·(4,5,6) = 4 + 10 + 18 = 32.
     */
    public float dotProduct(Vector3f other) {
        return x * other.x + y * other.y + z * other.z;
    }
}
