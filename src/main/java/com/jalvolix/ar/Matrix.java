package com.jalvolix.ar;

// Column-major 4x4 matrices, as in android.opengl.Matrix, in plain Java.
public class Matrix {

    // result = lhs * rhs; result may overlap lhs or rhs.
    public static void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset,
                                  float[] rhs, int rhsOffset) {
        float[] m = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += lhs[lhsOffset + k * 4 + row] * rhs[rhsOffset + col * 4 + k];
                }
                m[col * 4 + row] = sum;
            }
        }
        System.arraycopy(m, 0, result, resultOffset, 16);
    }

    public static void setIdentityM(float[] sm, int smOffset) {
        for (int i = 0; i < 16; i++) {
            sm[smOffset + i] = (i % 5 == 0) ? 1 : 0;
        }
    }
}
