/*
 * Results of a camera start, mapped from the integer code that the camera controller returns.
 */
package com.jalvolix.ar;

public enum ResultCode {
    Success(0),
    CameraAlreadyOpened(1),
    UnknownError(2);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // Unknown values give UnknownError.
    public static ResultCode fromValue(int value) {
        // Linear scan over the constants; their codes are distinct, so at most one can match.
        for (ResultCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UnknownError;
    }
}
