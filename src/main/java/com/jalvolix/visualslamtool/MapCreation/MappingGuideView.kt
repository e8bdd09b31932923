/*
 * Guide popup that plays a video through PopupGuideRenderer on a GLSurfaceView, driven by the show
 * and hide overrides of SuperFragment. initView must run after the view is inflated and before
 * show or hide. protocolForView must register the close callback before hide, which pauses the
 * surface, hides both views and then calls it.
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

class MappingGuideView: SuperFragment() {
    private lateinit var strVideoName: String
    var closeFunction: (()-> Unit)? = null

    private var guideVideoRenderer: PopupGuideRenderer? = null

    private var glSurfaceView: GLSurfaceView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mapcreation_mapping_guide, null)
    }

    fun initView(context: Context, videoname: String) {
        strVideoName = videoname

        guideVideoRenderer = PopupGuideRenderer(context, strVideoName)

        glSurfaceView = view!!.findViewById(R.id.gl_surface_view_Guide)
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setZOrderOnTop(true)
        glSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView!!.holder.setFormat(PixelFormat.RGBA_8888)
        glSurfaceView!!.setRenderer(guideVideoRenderer)
        // Kept paused until show resumes the GL thread.
        glSurfaceView!!.onPause()
    }

    override fun hide() {
        guideVideoRenderer!!.videoStop()
        glSurfaceView!!.onPause()
        glSurfaceView!!.visibility = View.INVISIBLE
        view!!.visibility = View.INVISIBLE

        // Runs after hiding, so the owner sees the view already invisible.
        closeFunction!!()
    }

    override fun show() {
        // View changes are posted to the UI thread, and activity!! requires the fragment to be
        // attached.
        Thread(Runnable {
            this.activity!!.runOnUiThread( {
                glSurfaceView!!.onResume()
                glSurfaceView!!.visibility = View.VISIBLE
                view!!.visibility = View.VISIBLE

            })
        }).start()
    }

    fun isHiddenView() : Boolean {
        // Only INVISIBLE counts as hidden; GONE or VISIBLE return false.
        return view!!.visibility == View.INVISIBLE
    }

    fun protocolForView(close: (()-> Unit)) {
        closeFunction = close
    }

}
