/*
 * A guide fragment that plays a video named at setup through PopupGuideRenderer on a
 * GLSurfaceView. initView must follow onCreateView, because it reads view!!. It builds the
 * renderer, sets up an OpenGL ES 2 surface, and pauses it until show() resumes it. hide() stops
 * the video, pauses and hides the surface, and then calls closeFunction, so protocolForView must
 * be called before any hide().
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

class ReadyGuideView : SuperFragment() {

    private var glSurfaceView : GLSurfaceView? = null
    private var guideVideoRenderer : PopupGuideRenderer? = null
    lateinit private var strVideoName:String

    var closeFunction : (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_ready_guide, null)

        return view
    }

    fun initView(context: Context, videoname: String){
        this.strVideoName = videoname
        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)

        glSurfaceView = view!!.findViewById(R.id.gl_surface_view_Guide)

        // Z-order on top with an RGBA_8888 holder and an 8-bit alpha config lets the surface draw
        // over other views with transparency; the 16 is the depth-buffer size.
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)

        glSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView!!.holder.setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)

        // Pausing right after setRenderer keeps the render thread idle until show() calls
        // onResume.
        glSurfaceView!!.onPause()
    }

    override fun hide() {
        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE
        view!!.visibility = View.INVISIBLE

        closeFunction!!()
    }

    override fun show() {
        // The background thread only posts to the UI thread, so the surface and visibility changes
        // still run on the main thread, and the fragment must be attached for activity!!.
        Thread(Runnable {
            activity!!.runOnUiThread(Runnable {
                glSurfaceView!!.onResume()
                glSurfaceView!!.visibility = View.VISIBLE
                view!!.visibility = View.VISIBLE
            })
        }).start()
    }

    /**
     * Only INVISIBLE counts as hidden; a root view set to GONE would report false.
     */
    fun isHiddenView() : Boolean {
        return view!!.visibility == View.INVISIBLE
    }

    fun protocolForView(close : () -> Unit) {
        closeFunction = close
    }

}
