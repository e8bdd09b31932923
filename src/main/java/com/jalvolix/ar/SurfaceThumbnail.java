/*
 * Holds a surface thumbnail's size and its grayscale bytes. The constructor is package-private,
 * and getData returns the stored array itself rather than a copy.
 */
package com.jalvolix.ar;

public class SurfaceThumbnail {

    private final int width;
    private final int height;
    private final byte[] data;

    SurfaceThumbnail(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Grayscale, width * height bytes, row by row.
    public byte[] getData() {
        return data;
    }
}
