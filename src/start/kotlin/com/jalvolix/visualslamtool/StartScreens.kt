package com.jalvolix.visualslamtool

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (`mvn -B -Pstart test`): hosts every launcher screen of the manifest under
 * Robolectric, plays the GL thread's part for its visible GLSurfaceView, and saves what the screen
 * draws to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class StartScreens {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val out = File("target/screens").apply { mkdirs() }
        for (info in app.packageManager.queryIntentActivities(main, 0)) {
            val cls = Class.forName(info.activityInfo.name).asSubclass(Activity::class.java)
            val controller = Robolectric.buildActivity(cls).setup()
            ShadowLooper.idleMainLooper()
            val decor = controller.get().window.decorView
            visibleGl(decor)?.let { gl ->
                val field = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
                (field.get(gl) as GLSurfaceView.Renderer?)?.run {
                    onSurfaceCreated(null, null)
                    onSurfaceChanged(null, gl.width, gl.height)
                    repeat(3) { onDrawFrame(null) }
                }
            }
            ShadowLooper.idleMainLooper()
            Thread.sleep(300) // work posted from other threads
            ShadowLooper.idleMainLooper()
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File(out, cls.simpleName + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/screens/${cls.simpleName}.png")
            controller.pause().stop().destroy()
        }
    }

    /** The first GLSurfaceView, depth first, that is visible all the way up and has a size. */
    private fun visibleGl(v: View): GLSurfaceView? {
        if (v.visibility != View.VISIBLE) return null
        if (v is GLSurfaceView) return v.takeIf { it.width > 0 && it.height > 0 }
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleGl(v.getChildAt(i))?.let { return it }
        return null
    }
}
