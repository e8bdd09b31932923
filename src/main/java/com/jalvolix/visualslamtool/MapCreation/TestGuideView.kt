/*
 * Shows a guide video through an OpenGL surface that can be opened and closed on demand. initView
 * needs the fragment's view to exist. It builds a PopupGuideRenderer for the named video, attaches
 * it to the surface, and leaves the surface paused. show resumes rendering on the UI thread, and
 * hide stops the video, pauses the surface and runs the close callback.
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

class TestGuideView : SuperFragment() {

    internal var glSurfaceView: GLSurfaceView? = null
    private var guideVideoRenderer: PopupGuideRenderer? = null
    private var strVideoName: String? = null
    var closeFunction: (()-> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View? {
        return inflater.inflate(R.layout.mapcreation_test_guide, null)
    }

    /**
     * Must be called after onCreateView, because it reads view!!, and before show or hide, which
     * dereference the renderer and the surface.
     */
    fun initView(context:Context, videoname:String)
    {

        this.strVideoName = videoname


        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)

        val view = view!!
        glSurfaceView = view.findViewById(R.id.gl_surface_view_Guide)
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)
        // Requests 8 bits per RGBA channel with a 16-bit depth buffer and no stencil; together
        // with RGBA_8888 and setZOrderOnTop, this lets the surface draw with transparency above
        // other views.
        glSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView!!.holder.setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)
        // Rendering stays paused until show() calls onResume.
        glSurfaceView!!.onPause()
    }

    override fun hide(){

        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE

        val view = view!!
        view.visibility = View.INVISIBLE
        // Throws if protocolForView was never called, so a close callback must be set before hide
        // runs.
        closeFunction!!.invoke()
    }

    override fun show(){
        // A new thread only posts the work to runOnUiThread, so onResume and the visibility
        // changes still run on the UI thread.
        Thread(Runnable {
            this@TestGuideView.activity!!.runOnUiThread {
                glSurfaceView!!.onResume()
                glSurfaceView!!.visibility = View.VISIBLE

                val view = view!!
                view.visibility = View.VISIBLE
            }
        }).start()
    }
    fun isHiddenView() : Boolean {
        val view = view!!


        // This returns true only for INVISIBLE, so a GONE view would count as shown.
        return view.visibility == View.INVISIBLE
    }
    fun protocolForView(close: () -> Unit) {
        closeFunction = close
    }

}
