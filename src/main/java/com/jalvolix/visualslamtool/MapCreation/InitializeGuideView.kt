/*
 * Plays a guide video on an OpenGL surface drawn above the window, toggled with show and hide.
 * initView must run after onCreateView because it looks the surface up inside the inflated view.
 * It builds the renderer and leaves rendering paused until show resumes it. hide stops the video,
 * pauses and hides the surface and the root view, then calls the close callback.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalvolix.visualslamtool.R
import com.jalvolix.visualslamtool.arobject.PopupGuideRenderer

class InitializeGuideView: SuperFragment() {
    private var  guideVideoRenderer: PopupGuideRenderer? = null
    private lateinit var  strVideoName: String
    internal var  glSurfaceView : GLSurfaceView? = null
    var closeFunction: (()->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mapcreation_initialize_guide_view, null)
    }

    fun initView(context: Context, videoname: String) {
        strVideoName = videoname

        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)
        glSurfaceView = view!!.findViewById(R.id.gl_surface_view_Guide)
        // Asks for an OpenGL ES 2 context with 8 bits each for red, green, blue and alpha, a
        // 16-bit depth buffer and no stencil. With the RGBA_8888 holder format, the surface kept
        // on top can have transparent areas.
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)
        glSurfaceView!!.setEGLConfigChooser(8,8,8,8,16, 0)
        glSurfaceView!!.getHolder().setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)
        glSurfaceView!!.onPause()

    }

    override fun hide() {
        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE
        view!!.visibility = View.INVISIBLE
        // closeFunction is force-unwrapped, so protocolForView must be called before hide.
        closeFunction!!.invoke()
    }

    override fun show() {
        Thread {
            // The new thread only posts this block to the UI thread, where onResume and the
            // visibility changes run. activity must still be attached when it runs.
            activity!!.runOnUiThread {
                glSurfaceView!!.onResume()
                glSurfaceView!!.visibility = View.VISIBLE
                view!!.visibility = View.VISIBLE
            }
        }.start()
    }

    fun isHiddenView() : Boolean {
        return view!!.visibility == View.INVISIBLE
    }

    fun protocolForView(close: (()->Unit)) {
        closeFunction = close
    }
}
