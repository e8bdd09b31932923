/*
 * Shows a save-complete popup that plays a guide video via PopupGuideRenderer on a GLSurfaceView
 * and closes itself two seconds after show. Call order: inflate, initView once the view exists,
 * protocolForView, then show; the delayed close runs hide and then the callback.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalvolix.visualslamtool.R
import com.jalvolix.visualslamtool.arobject.PopupGuideRenderer

class MapSaveCompleteView: Fragment() {
    private lateinit var strVideoName: String
    /**
     * Must be set before show, because the delayed close calls it with !!.
     */
    var closeFunction: (()-> Unit)? = null

    private var guideVideoRenderer: PopupGuideRenderer? = null

    private var glSurfaceView: GLSurfaceView? = null

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.file_complete_view, null)
    }

    fun initView(context: Context, videoname: String) {
        strVideoName = videoname

        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)

        // Needs the inflated view, so this must run after onCreateView.
        glSurfaceView = view!!.findViewById(R.id.gl_surface_view_Guide)
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)
        // RGBA at 8 bits each, 16-bit depth, no stencil, matching the RGBA_8888 surface format set
        // next.
        glSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView!!.holder.setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)
        // Starts paused so nothing renders until show resumes it.
        glSurfaceView!!.onPause()
    }

    fun hide() {
        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE
        view!!.visibility = View.INVISIBLE
    }

    fun show() {
        guideVideoRenderer!!.videoStart()
        glSurfaceView!!.onResume()
        glSurfaceView!!.visibility = View.VISIBLE
        view!!.visibility = View.VISIBLE

        // Hides itself and notifies the owner after two seconds, unless the view is destroyed first
        handler.postDelayed( {
            hide()
            closeFunction!!()
        }, 2000)
    }

    override fun onDestroyView() {
        // Drops the pending two-second close so it cannot run hide against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    fun protocolForView(close: (()-> Unit)) {
        closeFunction = close
    }

}
