/*
 * Compiles a pass-through shader pair and draws a four-vertex strip that covers all of clip space,
 * sampling an external OES texture. The program handle set by init is what draw uses, so init runs
 * on the GL thread before any draw. createTexture hands out a texture id for a producer to fill,
 * and draw then samples that id. Positions and texture coordinates share one interleaved direct
 * buffer, which is read twice from different start offsets.
 */
package com.jalvolix.visualslamtool.arobject

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws an external (camera or video) texture as one quad over the whole surface. The camera view
 * and the guide videos share it; init and draw run on the GL thread.
 */
class ExternalTextureQuad {

    /**
     * Linked program handle, 0 until init runs; draw uses whatever value it holds.
     */
    private var program = 0

    // x, y, u, v per corner, as a triangle strip; v is flipped so the image stands upright.
    private val corners = floatBuffer(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))

    fun init() {
        // Each call builds and links a fresh program on the thread's current GL context.
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    }

    /**
     * A new external texture, e.g. for a SurfaceTexture to decode into.
     */
    fun createTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        // External textures accept only NEAREST or LINEAR minification, so no mipmap filter is
        // used.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        return textures[0]
    }

    fun draw(textureId: Int) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // Attribute locations are looked up by name on every draw, not cached.
        val position = GLES20.glGetAttribLocation(program, "a_Position")
        val texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord")
        // The stride is 16 bytes, four floats of 4 bytes each: xy read from float 0, uv from float
        // 2 (byte 8) of each corner.
        corners.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, corners)
        corners.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, corners)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(texCoord)
        // Four strip vertices make two triangles: (-1,-1),(1,-1),(-1,1) and (1,-1),(-1,1),(1,1).
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabled again so later draws on this context don't read arrays still pointing into this
        // buffer.
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    companion object {
        private const val VERTEX_SHADER = "attribute vec4 a_Position; attribute vec2 a_TexCoord; varying vec2 v_TexCoord;\n" +
                "void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }"
        /**
         * The extension directive has to precede other code, and samplerExternalOES is only valid
         * with it.
         */
        private const val FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float; varying vec2 v_TexCoord; uniform samplerExternalOES u_Texture;\n" +
                "void main() { gl_FragColor = texture2D(u_Texture, v_TexCoord); }"

        fun floatBuffer(values: FloatArray): FloatBuffer {
            // GL reads the memory directly, so the buffer is direct and in native byte order, 4
            // bytes per float.
            val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            // put leaves the position at the end; it is reset to 0 so readers start at the first
            // value.
            buffer.put(values).position(0)
            return buffer
        }

        /**
         * Vertex shader first, then fragment; each is compiled and attached, and the program is
         * linked once after both.
         */
        fun buildProgram(vertexSource: String, fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to vertexSource, GLES20.GL_FRAGMENT_SHADER to fragmentSource)) {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
                GLES20.glAttachShader(program, shader)
            }
            GLES20.glLinkProgram(program)
            return program
        }
    }
}
