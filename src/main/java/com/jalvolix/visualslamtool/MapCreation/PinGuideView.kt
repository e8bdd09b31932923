/*
 * Shows a guide video drawn by PopupGuideRenderer on a GLSurfaceView, with show/hide overriding
 * SuperFragment. initView must run once after onCreateView, since it reads view!!, and
 * protocolForView must run before hide(), whose closeFunction!! throws otherwise.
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

class PinGuideView : SuperFragment() {


    private var glSurfaceView: GLSurfaceView? = null
    lateinit private var strVideoName: String
    private var guideVideoRenderer: PopupGuideRenderer? = null


    var closeFunction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_pin_guide, null)


        return view

    }

    fun initView(context: Context, videoname: String) {

        strVideoName = videoname
        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)
        glSurfaceView = view!!.findViewById(R.id.gl_surface_view_Guide)

        // GLSurfaceView requires the client version before setRenderer; the 8-bit RGBA config,
        // RGBA_8888 format and setZOrderOnTop give a surface with alpha drawn above the window.
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)
        glSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView!!.getHolder().setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)

        // Paused at once so nothing renders until show() resumes it.
        glSurfaceView!!.onPause()

    }

    override fun hide() {

        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE
        view!!.visibility = View.INVISIBLE
        closeFunction!!.invoke()

    }

    override fun show() {

        // The thread only posts back to the UI thread, so the changes apply on a later UI pass;
        // activity!! throws if detached by then.
        Thread() {

            activity!!.runOnUiThread({

                glSurfaceView!!.onResume()
                glSurfaceView!!.visibility = View.VISIBLE
                view!!.visibility = View.VISIBLE
            })

        }.start()

    }

    fun isHiddenView(): Boolean {
        // True only for INVISIBLE; GONE counts as shown.
        return view!!.visibility == View.INVISIBLE
    }

    fun protocolForView(close: () -> Unit) {
        closeFunction = close
    }

}
