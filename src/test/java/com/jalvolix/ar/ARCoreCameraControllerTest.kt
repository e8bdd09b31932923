package com.jalvolix.ar

import android.media.Image
import android.util.Size
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.TrackingState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class ARCoreCameraControllerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val tracker = TrackerManager.getInstance()
    private val mapPath = File(app.cacheDir, "t.3dmap").path

    @After
    fun tearDown() {
        MaxstAR.deinit()
        CameraDevice.getInstance().stop()
    }

    // What the engine keeps from setCalibration: {width, height, fx, fy, cx, cy}. Its projection
    // matrix divides fx by the width, so the scale can only be seen here.
    private fun calibration() = MaxstARJNI::class.java.getDeclaredField("calibration")
        .apply { isAccessible = true }.get(null) as FloatArray

    // The stand-in frame number n has Y(0,0) = n.
    private fun engineFrame() = tracker.saveSurfaceData(mapPath)!!.data[0].toInt()

    @Test
    fun perFrameCallDeliversFrameIntrinsicsAndPlaneToEngine() {
        MaxstAR.init(app, "")
        assertEquals(ResultCode.Success, CameraDevice.getInstance().start(0, 1280, 720))
        tracker.startTracker(512)
        tracker.findSurface()

        val result = tracker.updateTrackingState()

        assertTrue(result.isTracking)
        assertTrue(result.isSurfaceFound)
        assertTrue(result.projectionMatrix.any { it != 0f })
        // 1280 wide: every 4th pixel of every 4th row of frame 1, Y = col + row + 1.
        val thumb = tracker.saveSurfaceData(mapPath)!!
        assertEquals(320, thumb.width)
        assertEquals(180, thumb.height)
        assertArrayEquals(ByteArray(320 * 180) { (it % 320 * 4 + it / 320 * 4 + 1).toByte() }, thumb.data)
    }

    @Test
    fun updateRescalesIntrinsicsPerSessionAndDropsFramesNotNewer() {
        MaxstAR.init(app, "")
        tracker.startTracker(512)
        tracker.findSurface()
        val c = ARCoreCameraController.create()
        assertEquals(ResultCode.Success.value, c.start(0, 1280, 720))
        assertEquals(ResultCode.CameraAlreadyOpened.value, c.start(0, 640, 480))
        c.update(false)
        c.update(false)
        // 1280x720 is reported at 640: scale 2, fx = 0.8 * 1280 / 2.
        assertArrayEquals(floatArrayOf(640f, 360f, 512f, 512f, 320f, 180f), calibration(), 0f)
        tracker.updateTrackingState()
        assertEquals(2, engineFrame())

        // stop, the GL thread's next update, start: the new session counts its frames from 1
        // again, so its first two frames are not newer than the last one forwarded.
        c.stop()
        c.update(false)
        assertEquals(ResultCode.Success.value, c.start(0, 640, 480))
        MaxstARJNI.setFrame(ByteArray(4), 4, 2, 2, 0, FloatArray(16), null, null, null, 0, null, 0, 0)
        c.update(false)
        c.update(false)
        assertEquals(0, engineFrame())
        c.update(false)
        assertEquals(3, engineFrame())
        // The new session's intrinsics are read again: 640 wide, scale 1.
        assertArrayEquals(floatArrayOf(640f, 480f, 512f, 512f, 320f, 240f), calibration(), 0f)
    }

    @Test
    fun startWithoutASessionReportsAnError() {
        // No engine context: the session can't be made.
        assertEquals(ResultCode.UnknownError.value, ARCoreCameraController.create().start(0, 1280, 720))
    }

    private fun cfg(w: Int, h: Int, tw: Int = w, th: Int = h) = CameraConfig(Size(w, h), Size(tw, th))

    private fun pick(w: Int, h: Int, vararg configs: CameraConfig): Int {
        val chosen = ARCoreCameraController.create().getCameraConfigResolutions(w, h, arrayOf(*configs))
        return configs.indexOfFirst { it === chosen }
    }

    @Test
    fun configChoiceOrder() {
        // Exact: texture and image both the preferred size; a texture mismatch is not exact.
        assertEquals(2, pick(1280, 720, cfg(1280, 720, 1920, 720), cfg(1280, 720, 1280, 1080), cfg(1280, 720), cfg(1280, 960)))
        // Else the last config with the preferred width.
        assertEquals(3, pick(1280, 480, cfg(640, 480), cfg(1280, 720), cfg(1920, 1080), cfg(1280, 960)))
        // Else the last one narrower than preferred.
        assertEquals(2, pick(1000, 750, cfg(1920, 1080), cfg(640, 480), cfg(800, 600), cfg(1280, 720)))
        // Else, all wider, the narrowest.
        assertEquals(1, pick(320, 240, cfg(1280, 720), cfg(640, 480), cfg(1920, 1080)))
        assertNull(ARCoreCameraController.create().getCameraConfigResolutions(640, 480, arrayOf()))
    }

    private class OnePlaneImage(private val w: Int, private val h: Int, buffer: ByteBuffer) : Image() {
        private val plane = object : Image.Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer() = buffer
        }

        override fun getFormat() = 0
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf<Image.Plane>(plane)
        override fun close() {}
    }

    @Test
    fun depthToPointsSkipsZeroDepthScalesIntrinsicsAndSubsamples() {
        // 4x6 depth; step ceil(sqrt(24 / 6)) = 2 visits x 0,2 of rows 0,2,4. Other pixels hold
        // 7777 mm, which only a wrong step or index would read.
        val depth = ShortArray(24) { 7777 }
        val conf = ByteArray(24) { 7 }
        fun set(x: Int, y: Int, mm: Int, c: Int) {
            depth[y * 4 + x] = mm.toShort()
            conf[y * 4 + x] = c.toByte()
        }
        set(0, 0, 0, 255)
        set(2, 0, 1000, 51)
        set(0, 2, 2000, 255)
        set(2, 2, 500, 204)
        set(0, 4, 0, 255)
        set(2, 4, 0, 255)
        val depthBytes = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder())
        depthBytes.asShortBuffer().put(depth)
        // An 8x24 texture with fx = fy = 8, cx = 2, cy = 4 becomes fx 4, fy 2, cx 1, cy 1 at 4x6.
        val intrinsics = CameraIntrinsics(floatArrayOf(8f, 8f), floatArrayOf(2f, 4f), intArrayOf(8, 24))

        val out = ARCoreCameraController.convertRawDepthImagesTo3dPointBuffer(
            OnePlaneImage(4, 6, depthBytes), OnePlaneImage(4, 6, ByteBuffer.wrap(conf)), intrinsics, 6)

        val points = FloatArray(out.remaining()).also { out.get(it) }
        // x = (u - cx) d / fx, y = (cy - v) d / fy, z = -d, confidence / 255; 6 visited, 3 kept.
        assertArrayEquals(floatArrayOf(
            0.25f, 0.5f, -1f, 0.2f,
            -0.5f, -1f, -2f, 1f,
            0.125f, -0.25f, -0.5f, 0.8f), points, 1e-6f)
    }

    @Test
    fun triggerRecordsStepsOverATenthAndClearsLongPathAtSideways() {
        val c = ARCoreCameraController.create()
        val saved = ARCoreCameraController::class.java.getDeclaredField("savedPositions")
            .apply { isAccessible = true }.get(c) as Vector<*>
        val sizes = ArrayList<Int>()
        fun at(x: Float, zAxis: FloatArray, state: TrackingState = TrackingState.TRACKING) {
            val pose = FloatArray(16)
            zAxis.copyInto(pose, 8)
            pose[12] = x
            c.updateTrigger(pose, state)
            sizes.add(saved.size)
        }
        val side = floatArrayOf(1f, 0f, 0f) // 90 degrees from up
        at(0f, side, TrackingState.PAUSED) // ignored
        at(0f, side)
        at(0.09f, side) // within 0.1 of the last: not recorded
        at(0.15f, side) // path 0.15: kept although the axis is in range
        at(2.5f, floatArrayOf(0f, 1f, 0f)) // path 2.5, 0 degrees: kept
        at(0f, floatArrayOf(0f, -1f, 0f)) // path 5, 180 degrees: kept
        at(0f, side) // path 5, 90 degrees: cleared
        assertEquals(listOf(0, 1, 1, 2, 3, 4, 0), sizes)
    }
}
