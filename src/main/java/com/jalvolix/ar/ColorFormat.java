/*
 * Camera frame pixel formats, each paired with the fixed integer code that getValue returns.
 */
package com.jalvolix.ar;

public enum ColorFormat {
    NONE(0),
    GRAY8(1),
    YUV420sp(2),
    YUV420(3),
    YUV420_888(4);

    private final int value;

    ColorFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
