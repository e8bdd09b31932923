package com.jalvolix.visualslamtool.MapManager

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.jalvolix.ar.CameraDevice
import com.jalvolix.ar.MaxstAR
import com.jalvolix.ar.ResultCode
import com.jalvolix.ar.SensorDevice
import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.ARActivity
import com.jalvolix.visualslamtool.MapCreation.AnchorEditor
import com.jalvolix.visualslamtool.MapCreation.MapCreationRenderer
import com.jalvolix.visualslamtool.R
import com.jalvolix.visualslamtool.util.createPNGFromGrayScaledBytes
import java.io.File

/**
 * Opens the saved map named by the "filePath" extra on the tracker and shows its pins. A tap adds
 * or removes a pin as in map creation; the pin panel's save writes the map and its thumbnail back.
 */
class TestActivity : ARActivity(), View.OnTouchListener {

    private var glSurfaceView: GLSurfaceView? = null
    internal var renderer: MapCreationRenderer? = null
    private var anchorEditor: AnchorEditor? = null
    internal var editPinView: MapManagerEditPinView? = null
    private var filePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MaxstAR.init(applicationContext, resources.getString(R.string.app_key))
        MaxstAR.setScreenOrientation(resources.configuration.orientation)

        setContentView(R.layout.activity_test)
        filePath = intent.getStringExtra("filePath") ?: ""

        renderer = MapCreationRenderer(this)
        anchorEditor = AnchorEditor(renderer)
        glSurfaceView = findViewById(R.id.surfaceView)
        glSurfaceView!!.setEGLContextClientVersion(2)
        glSurfaceView!!.setRenderer(renderer)
        glSurfaceView!!.setOnTouchListener(this)

        findViewById<Button>(R.id.btn_BackSpace).setOnClickListener {
            finish()
        }

        editPinView = supportFragmentManager.findFragmentById(R.id.editPinView) as MapManagerEditPinView
        editPinView!!.protocolForView {
            saveMap()
        }
        renderer!!.protocolForView({ count ->
            runOnUiThread { editPinView!!.setPin(count) }
        }, {
        })
    }

    /**
     * Starts sensors and camera, then the tracker on the saved map, as map creation does for its
     * pin step.
     */
    override fun onResume() {
        super.onResume()

        glSurfaceView!!.onResume()
        SensorDevice.getInstance().start()
        if (CameraDevice.getInstance().start(0, 1280, 720) != ResultCode.Success) {
            finish()
        }

        TrackerManager.getInstance().startTracker(8)
        TrackerManager.getInstance().setTrackingOption(TrackerManager.TrackingOption.NORMAL_TRACKING)
        TrackerManager.getInstance().addTrackerData(filePath, false)
        TrackerManager.getInstance().loadTrackerData()
        editPinView!!.show()
    }

    override fun onPause() {
        super.onPause()

        editPinView!!.hide()
        TrackerManager.getInstance().stopTracker()
        CameraDevice.getInstance().stop()
        SensorDevice.getInstance().stop()
        glSurfaceView!!.onPause()
        MaxstAR.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        TrackerManager.getInstance().destroyTracker()
        MaxstAR.deinit()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!renderer!!.trackerActivated) {
            return false
        }
        if (event.action == MotionEvent.ACTION_UP) {
            anchorEditor!!.tap(event.x, event.y)
        }
        return true
    }

    /**
     * Writes the map back to its file and the thumbnail beside it; the saved pin count becomes the
     * panel's new baseline, which hides Save until the pins change again.
     */
    private fun saveMap() {
        val thumbnail = TrackerManager.getInstance().saveSurfaceData(filePath) ?: return
        val pngFile = File(filePath.substring(0, filePath.lastIndexOf('.')) + ".png")
        createPNGFromGrayScaledBytes(thumbnail.data, thumbnail.width, thumbnail.height, pngFile)

        val savedCount = editPinView!!.pinCount
        editPinView!!.clearPinCount()
        editPinView!!.setPin(savedCount)
    }
}
