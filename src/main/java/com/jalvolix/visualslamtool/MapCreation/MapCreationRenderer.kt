package com.jalvolix.visualslamtool.MapCreation

import android.app.Activity
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.jalvolix.ar.CameraDevice
import com.jalvolix.ar.MaxstAR
import com.jalvolix.ar.Matrix
import com.jalvolix.ar.TagAnchor
import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.arobject.ExternalTextureQuad
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Renders the AR view of the map screens on the GL thread. Each frame it makes the SDK's
 * per-frame call, copies projection, view, box center and anchors into the shared fields (each
 * under its own lock, which the activity takes too), and draws the camera image, the box's axis
 * handles in axis mode and a mark at each anchor. Its two callbacks report the anchor count and
 * the surface being found.
 */
class MapCreationRenderer(activity: Activity) : GLSurfaceView.Renderer {

    val sharedProjData = FloatArray(16)
    val sharedViewData = FloatArray(16)
    val sharedCenterCoord = FloatArray(3)
    val sharedAnchorList = ArrayList<TagAnchor>()
    var sharedAnchorCount = 0

    var surfaceWidth = 0
    var surfaceHeight = 0

    /**
     * Whether the tracker tracks in the latest frame; touches are ignored while it does not.
     */
    @Volatile
    var trackerActivated = false

    /**
     * Off until the surface is found; restartAll turns it off again, so the next found surface
     * calls surfaceFoundFunction once more.
     */
    @Volatile
    private var mappingMode = false
    @Volatile
    private var axisMode = false
    @Volatile
    private var positionMode = true

    private var pinCountFunction: ((Int) -> Unit)? = null
    private var surfaceFoundFunction: (() -> Unit)? = null
    /**
     * -1 until the first frame, so the first frame always reports the count.
     */
    private var reportedAnchorCount = -1

    private val cameraQuad = ExternalTextureQuad()
    private var colorProgram = 0
    private val mvpMatrix = FloatArray(16)
    /**
     * Reused for the handles and marks each frame; grows when there are more anchors.
     */
    private var vertexBuffer = ExternalTextureQuad.floatBuffer(FloatArray(18))

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        cameraQuad.init()
        colorProgram = ExternalTextureQuad.buildProgram(COLOR_VERTEX_SHADER, COLOR_FRAGMENT_SHADER)
        reportedAnchorCount = -1
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        GLES20.glViewport(0, 0, width, height)
        MaxstAR.onSurfaceChanged(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        val result = TrackerManager.getInstance().updateTrackingState()
        trackerActivated = result.isTracking
        synchronized(sharedProjData) {
            System.arraycopy(result.projectionMatrix, 0, sharedProjData, 0, 16)
        }
        synchronized(sharedViewData) {
            System.arraycopy(result.viewMatrix, 0, sharedViewData, 0, 16)
        }
        synchronized(sharedCenterCoord) {
            System.arraycopy(result.boxCenter, 0, sharedCenterCoord, 0, 3)
        }
        val anchors = result.anchors
        synchronized(sharedAnchorList) {
            sharedAnchorList.clear()
            sharedAnchorList.addAll(anchors)
            sharedAnchorCount = anchors.size
        }

        if (anchors.size != reportedAnchorCount) {
            reportedAnchorCount = anchors.size
            pinCountFunction?.invoke(anchors.size)
        }
        if (!mappingMode && result.isSurfaceFound) {
            mappingMode = true
            surfaceFoundFunction?.invoke()
        }

        val cameraTexture = CameraDevice.getInstance().cameraTexture
        if (cameraTexture >= 0) {
            cameraQuad.draw(cameraTexture)
        }
        if (!trackerActivated) {
            return
        }

        Matrix.multiplyMM(mvpMatrix, 0, result.projectionMatrix, 0, result.viewMatrix, 0)
        GLES20.glUseProgram(colorProgram)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(colorProgram, "u_Mvp"), 1, false, mvpMatrix, 0)

        if (axisMode) {
            // The handles that MapCreationActivity.selectAxis hit-tests: +X, -Z and -Y of the center.
            val c = result.boxCenter
            val handles = floatArrayOf(
                c[0], c[1], c[2], c[0] + 0.25f, c[1], c[2],
                c[0], c[1], c[2], c[0], c[1], c[2] - 0.25f,
                c[0], c[1], c[2], c[0], c[1] - 0.25f, c[2])
            drawVertices(handles, GLES20.GL_LINES, if (positionMode) POSITION_COLOR else SIZE_COLOR)
            drawVertices(handles, GLES20.GL_POINTS, if (positionMode) POSITION_COLOR else SIZE_COLOR)
        }

        // Each mark stands where AnchorEditor.selectAnchor picks its anchor, 0.04 toward -Z.
        val marks = FloatArray(anchors.size * 3)
        for (i in anchors.indices) {
            marks[i * 3] = anchors[i].positionX
            marks[i * 3 + 1] = anchors[i].positionY
            marks[i * 3 + 2] = anchors[i].positionZ - 0.04f
        }
        drawVertices(marks, GLES20.GL_POINTS, ANCHOR_COLOR)
    }

    private fun drawVertices(vertices: FloatArray, mode: Int, color: FloatArray) {
        val position = GLES20.glGetAttribLocation(colorProgram, "a_Position")
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(colorProgram, "u_Color"), 1, color, 0)
        if (vertexBuffer.capacity() < vertices.size) {
            vertexBuffer = ExternalTextureQuad.floatBuffer(vertices)
        } else {
            vertexBuffer.clear()
            vertexBuffer.put(vertices).position(0)
        }
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glDrawArrays(mode, 0, vertices.size / 3)
        GLES20.glDisableVertexAttribArray(position)
    }

    /**
     * pinCount gets the anchor count on the first frame and on every change; surfaceFound is
     * called once per mapping pass, when the tracker first reports the surface.
     */
    fun protocolForView(pinCount: (Int) -> Unit, surfaceFound: () -> Unit) {
        pinCountFunction = pinCount
        surfaceFoundFunction = surfaceFound
    }

    fun setMappingMode(enable: Boolean) {
        mappingMode = enable
    }

    fun setAxisMode(enable: Boolean) {
        axisMode = enable
    }

    fun enablePositionMode(enable: Boolean) {
        positionMode = enable
    }

    companion object {
        private const val COLOR_VERTEX_SHADER = "uniform mat4 u_Mvp; attribute vec4 a_Position;\n" +
                "void main() { gl_Position = u_Mvp * a_Position; gl_PointSize = 24.0; }"
        private const val COLOR_FRAGMENT_SHADER = "precision mediump float; uniform vec4 u_Color;\n" +
                "void main() { gl_FragColor = u_Color; }"
        private val POSITION_COLOR = floatArrayOf(0.29f, 0.72f, 0.89f, 1f)
        private val SIZE_COLOR = floatArrayOf(1f, 0.6f, 0.1f, 1f)
        private val ANCHOR_COLOR = floatArrayOf(1f, 0.2f, 0.2f, 1f)
    }
}
