/*
 * Mutable holder for a camera width and height in public fields.
 */
package com.jalvolix.ar;

public class CameraSize {
    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
