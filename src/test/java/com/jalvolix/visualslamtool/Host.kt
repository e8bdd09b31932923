package com.jalvolix.visualslamtool

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.jalvolix.visualslamtool.MapCreation.MapCreationRenderer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part in the tests: the GL thread's calls into a renderer, the main looper, touches.
 */
object Host {
    const val WIDTH = 1080
    const val HEIGHT = 1920

    fun startSurface(renderer: GLSurfaceView.Renderer) {
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT)
    }

    fun frames(renderer: GLSurfaceView.Renderer, count: Int = 1) {
        repeat(count) { renderer.onDrawFrame(null) }
        settle()
    }

    /**
     * Lets threads that post to the UI thread run, then runs what is due on the main looper,
     * after advancing its clock by millis.
     */
    fun settle(millis: Long = 0) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * The pixel of a world point, projected with the renderer's shared matrices as the hit tests do.
     */
    fun screenOf(renderer: MapCreationRenderer, x: Float, y: Float, z: Float): FloatArray {
        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, renderer.sharedProjData, 0, renderer.sharedViewData, 0)
        val clip = FloatArray(4)
        Matrix.multiplyMV(clip, 0, mvp, 0, floatArrayOf(x, y, z, 1f), 0)
        return floatArrayOf(clip[0] / clip[3] * WIDTH / 2 + WIDTH / 2f, -clip[1] / clip[3] * HEIGHT / 2 + HEIGHT / 2f)
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    fun tap(view: View, point: FloatArray) {
        touch(view, MotionEvent.ACTION_DOWN, point[0], point[1])
        touch(view, MotionEvent.ACTION_UP, point[0], point[1])
    }
}
