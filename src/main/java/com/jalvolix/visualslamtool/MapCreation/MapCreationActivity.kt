/*
 * Drives a step-by-step map-creation screen on top of the AR tracker. Fragments are shown and
 * hidden in sequence (start, initialize, mapping, pin, test, rename, save complete), and their
 * callbacks move the flow forward or call restartAll. Touch drags and pinches become JSON command
 * strings sent through TrackerManager.addTrackerData, either to move or scale a bounding box along
 * one axis or to add and remove anchors. Each hit test first copies the renderer's shared
 * projection, view and center arrays under lock into reused scratch arrays, then projects points
 * to screen pixels. Saving writes the surface data to a map file with a rotated grayscale PNG
 * thumbnail. onResume starts sensors, camera and tracker, and onPause stops them in reverse order.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.jalvolix.ar.CameraDevice
import com.jalvolix.ar.MaxstAR
import com.jalvolix.ar.ResultCode
import com.jalvolix.ar.SensorDevice
import com.jalvolix.ar.TagAnchor
import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.ARActivity
import com.jalvolix.visualslamtool.R
import com.jalvolix.visualslamtool.util.rotate
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.sqrt

/**
 * Registers itself as the GL surface's touch listener, so every touch on the AR view reaches
 * onTouch.
 */
class MapCreationActivity : ARActivity(), View.OnTouchListener {

    private var glSurfaceView: GLSurfaceView? = null
    /**
     * Internal so the fragments and the renderer callbacks can reach it; onTouch, the hit tests
     * and restartAll dereference it with !!, so it must be set before any touch arrives.
     */
    internal var renderer: MapCreationRenderer? = null

    // Management Fragment.
    internal var initializeView: InitializeView? = null
    internal var mappingView: MappingView? = null
    internal var testView: TestView? = null
    internal var pinView: PinView? = null
    private var startView: StartView? = null
    internal var mapCreateFailView: MapCreateFailView? = null
    private var restartConfirmView: RestratConfirmStartView? = null
    private var finishConfirmView: FinishConfirmView? = null
    private var mapSaveCompleteView: MapSaveCompleteView? = null
    private var renameView: MapCreationRenameView? = null
    /**
     * Holds only the restart-confirm and finish-confirm dialogs, in that order; onBackPressed uses
     * it to decide whether Back closes a dialog or the activity.
     */
    private val fragments = ArrayList<SuperFragment>()
    private var restartButton: Button? = null

    internal var titleTextView: TextView? = null

    /**
     * When true, a finger lift in onTouch adds an anchor at the touched surface point, or removes
     * the anchor under the finger; the pin-done callback and restartAll clear it.
     */
    var isAnchorMode = false
    /**
     * Gates both the axis drag in ACTION_MOVE and the pinch scaling; restartAll resets it to false
     * and passes it to the renderer.
     */
    var isAxisEditMode = false
    /**
     * Adds and removes anchors for taps in anchor mode; TestActivity uses one too.
     */
    private var anchorEditor: AnchorEditor? = null

    /**
     * Last pointer position seen; ACTION_DOWN seeds it and each ACTION_MOVE replaces it, so every
     * move sends only the change since the previous event.
     */
    private var prevX = 0f
    private var prevY = 0f
    private var curX = 0f
    private var curY = 0f
    /**
     * Running absolute scale per axis, starting at 1. Both pinchScale and scaleBoundingBox
     * multiply into these and send the absolute results, never a relative factor.
     */
    var curScaleX = 1f
    var curScaleY = 1f
    var curScaleZ = 1f
    /**
     * True means an axis drag moves the box. False means drags and pinches scale it.
     */
    private var positionMode = true
    /**
     * Handle hit on ACTION_DOWN: 0 none, 1 X, 2 Z, 3 Y, the numbering returned by selectAxis.
     */
    private var selectedAxis = 0

    internal var tempFileImagePath: String? = null
    /**
     * An empty string means nothing has been saved in the current test pass; the test-view
     * callback uses this to choose between saving anew and only reopening the rename view.
     */
    private var tempSavedFile: String? = null

    /**
     * Scratch buffers shared by selectAxis and calculateProjectedDelta. Each call
     * overwrites them, so their contents are meaningful only inside a single call.
     */
    private val curProjData = FloatArray(16)
    private val curViewData = FloatArray(16)
    private val curCenterCoord = FloatArray(3)
    private val curModelData = FloatArray(16)
    private val curWorldPosition = FloatArray(16)
    private val curProjPosition = FloatArray(16)


    /**
     * Product of the current gesture's pinch scaleFactors, reset to 1 at each gesture's end. Only
     * differences between successive values (tracked through beforeValue) are used.
     */
    private var pinch_scale = 1f

    var scaleGestureDetector: ScaleGestureDetector? = null

    /**
     * Accepts names ending in ".3dmap" in any letter case, e.g. "obj_x_3.3DMAP", so that
     * getFilePath only counts map files.
     */
    private inner class MapFileFilter : FilenameFilter {
        override fun accept(dir: File, name: String): Boolean {
            val lowercaseName = name.toLowerCase()
            return if (lowercaseName.endsWith(".3dmap")) {
                true
            } else {
                false
            }
        }
    }

    /**
     * Initializes the AR engine with the app key and orientation before inflating the layout. It
     * then wires every fragment's callbacks and hides each fragment; the start view becomes
     * visible only when onResume calls restartAll.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MaxstAR.init(applicationContext, resources.getString(R.string.app_key))
        MaxstAR.setScreenOrientation(resources.configuration.orientation)

        setContentView(R.layout.activity_map_creation)
        setupPinchToZoom()

        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: IllegalStateException) {
        }

        renderer = MapCreationRenderer(this)
        anchorEditor = AnchorEditor(renderer)
        glSurfaceView = findViewById(R.id.surfaceView)
        glSurfaceView?.setEGLContextClientVersion(2)
        glSurfaceView?.setRenderer(renderer)
        glSurfaceView?.setOnTouchListener(this)

        // The renderer reports the pin count to the pin and test views, and moves the initialize
        // step to mapping once the surface is found.
        renderer!!.protocolForView(MapCreationActivityOnCreateClosure(this), MapCreationActivityOnCreateClosure2(this))

        findViewById<Button>(R.id.btn_BackSpace).setOnClickListener {
            finish()
        }

        titleTextView = findViewById<TextView>(R.id.title)

        // Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        }

        // These casts throw if the layout lacks any of these fragment ids, so the layout and this
        // list must stay in step.
        startView = supportFragmentManager.findFragmentById(R.id.startView) as StartView
        initializeView = supportFragmentManager.findFragmentById(R.id.initializeView) as InitializeView
        mappingView = supportFragmentManager.findFragmentById(R.id.mappingView) as MappingView
        pinView = supportFragmentManager.findFragmentById(R.id.pin_view) as PinView
        testView = supportFragmentManager.findFragmentById(R.id.test_view) as TestView
        renameView = supportFragmentManager.findFragmentById(R.id.renameView) as MapCreationRenameView
        restartConfirmView = supportFragmentManager.findFragmentById(R.id.restartConfirmView) as RestratConfirmStartView
        finishConfirmView = supportFragmentManager.findFragmentById(R.id.finishConfirmView) as FinishConfirmView
        mapCreateFailView = supportFragmentManager.findFragmentById(R.id.mapcreate_fail_view) as MapCreateFailView
        mapSaveCompleteView = supportFragmentManager.findFragmentById(R.id.mapSaveGuideView) as MapSaveCompleteView

        //초기화 과정의 Fragment
        startView?.protocolForView({
            // Find Surface.
            TrackerManager.getInstance().findSurface()
            restartButton?.visibility = View.VISIBLE

            initializeView?.show()
            titleTextView!!.setText(R.string.lbl_initializing_title)
        }, {
        })
        startView?.hide()

        //매핑 과정 시작의 Fragment
        mappingView?.protocolForView(MapCreationActivityOnCreateClosure6(this), {
            setScaleAxisMode()
        }, {
            setPositionAxisMode()
        })
        mappingView?.hide()

        // Both a failed save and a confirmed restart return the whole flow to its start state.
        mapCreateFailView?.protocolForView({
            restartAll()
        })
        mapCreateFailView!!.hide()

        //다시하기 버튼과 연관된 Fragment
        restartConfirmView?.protocolForView({
            restartAll()
        }, {
        })
        restartConfirmView?.hide()

        restartButton = findViewById<Button>(R.id.restartButton)
        // Restart is not immediate: it opens the confirmation dialog, whose confirm callback calls
        // restartAll.
        restartButton?.setOnClickListener {
            restartConfirmView?.show()
        }

        finishConfirmView?.protocolForView({
        }, {
        })
        finishConfirmView?.hide()

        // Pinning finished: go to the test step, clear the saved-file marker so the test step
        // saves anew, and stop anchor editing.
        pinView!!.protocolForView({
            pinView!!.hide()
            testView!!.show()
            titleTextView!!.setText(R.string.lbl_test_title)
            tempSavedFile = ""
            isAnchorMode = false
        })
        pinView!!.hide()

        // Saves at most once per test pass. The first press saves surface data to the fixed temp
        // path, copies it to the next numbered name, copies the thumbnail beside it and records
        // the new path; later presses reopen the rename view for the same file.
        testView!!.protocolForView({
            if (tempSavedFile != "") {
                renameView!!.show()
            } else {
                // No saved file yet: save the surface data and give it a new name.
                var tempPath = getTempFilePath()
                var surfaceData = TrackerManager.getInstance().saveSurfaceData(tempPath)
                if (surfaceData == null) {
                    mapCreateFailView!!.show()
                    return@protocolForView
                }

                var newFileName = getFilePath()
                // isDelete false copies, so temp.3dmap stays in place. It is overwritten by the
                // next temp save.
                changeFileName(tempPath, newFileName, false)

                // Swaps the extension, e.g. ".../obj_<yyMMdd>_4.3dmap" becomes
                // ".../obj_<yyMMdd>_4.png"; lastIndexOf keeps any earlier dots in the path.
                var newFileImagePath = newFileName!!.substring(0, newFileName!!.lastIndexOf('.')) + ".png"
                // changeFileName returns without doing anything when either path is null.
                changeFileName(tempFileImagePath, newFileImagePath, false)

                tempSavedFile = newFileName

                val fileName = File(newFileName).getName()
                // The rename view gets the bare file name for display, plus the full map and image
                // paths.
                renameView!!.setFile(fileName, newFileName, newFileImagePath)
                renameView!!.show()
            }
        })
        testView!!.hide()

        mapSaveCompleteView!!.initView(applicationContext, "save.mp4")
        mapSaveCompleteView!!.protocolForView({
            restartAll()
        })
        mapSaveCompleteView!!.hide()

        // Only these two dialogs can be closed with Back; the flow fragments are not in the list.
        fragments.add(restartConfirmView!!)
        fragments.add(finishConfirmView!!)

        // Rename finished: show the completion screen and clear the marker, so a later test pass
        // saves a new file.
        renameView!!.protocolForView({
            mapSaveCompleteView!!.show()
            tempSavedFile = ""

        }, {
        })
        renameView!!.hide()

    }

    /**
     * Scans the whole list, so when both dialogs are visible the later one in the list (finish
     * confirm) is hidden first. Each press hides one dialog, and the activity closes only when
     * none is visible.
     */
    override fun onBackPressed() {
        var topFragment: SuperFragment? = null
        for (eachFragment in fragments) {
            if (eachFragment.view!!.visibility == View.VISIBLE) {
                topFragment = eachFragment
            }
        }

        if (topFragment != null) {
            topFragment.hide()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupPinchToZoom() {
        // Scaling by pinch runs only in axis edit mode with position mode off. The cumulative
        // pinch_scale is turned into a per-event step. E.g. the first event takes it from 1.0 to
        // 1.1 and only records 1.1 as the baseline. The next event with factor 1.05 gives 1.155, a
        // step of 0.055, which multiplies every axis scale by 1.055.
        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                Log.i("test", "test : tt")
                if (isAxisEditMode) {
                    if (!positionMode) {
                        pinch_scale *= detector.scaleFactor
                        val scaleValue = pinch_scale - beforeValue
                        if (beforeValue == 0f) {
                            beforeValue = pinch_scale
                            return true
                        }

                        beforeValue = pinch_scale
                        pinchScale(scaleValue)
                    }
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                  // Clears the baseline and the product, so the next gesture starts again from 1.0
                  // and its first event is again used only to set the baseline.
                  beforeValue = 0f
                  pinch_scale = 1f
            }
        })
    }

    /**
     * Always returns the same ".../MaxstAR/3DMap/temp.3dmap" path, creating the directory first,
     * so each temp save overwrites the previous one.
     */
    fun getTempFilePath(): String { //map file
        var mapDir = externalCacheDir!!.absolutePath + "/MaxstAR/3DMap"
        var dirMap = File(mapDir)
        if (!dirMap.exists()) {
            dirMap.mkdirs()
        }

        var mapPath = dirMap.absolutePath + "/temp.3dmap"
        return mapPath
    }

    /**
     * Does nothing if either path is null. Any existing target is deleted first because Kotlin's
     * copyTo without overwrite throws when the target exists. isDelete true moves the file with
     * renameTo (result ignored); false copies it and leaves the original.
     */
    fun changeFileName(originalPath: String?, renamePath: String?, isDelete:Boolean) {
        if(originalPath == null || renamePath == null)
            return

        val originalFile = File(originalPath)
        val renameFile = File(renamePath)

        if (renameFile.exists()) {
            renameFile.delete()
        }

        if(isDelete)
            originalFile.renameTo(renameFile) //delete old file
        else
            originalFile.copyTo(renameFile) //copy
    }

    @Throws(IOException::class)
    fun saveTempMapFile(): String? { //map file
        var mapDir = externalCacheDir!!.absolutePath + "/MaxstAR/3DMap"
        var dirMap = File(mapDir)
        if (!dirMap.exists()) {
            dirMap.mkdirs()
        }

        var mapPath = dirMap.absolutePath + "/temp.3dmap"
        var filenameThumb = mapPath.substring(0, mapPath.lastIndexOf('.')) + ".png"

        val thumbnail = TrackerManager.getInstance().saveSurfaceData(mapPath)
        if (thumbnail != null) {
            if (thumbnail.width != 0 && thumbnail.height != 0) {
                val data = thumbnail.data
                val dst = File(filenameThumb)
                dst.createNewFile()
                createPNGFromGrayScaledBytes(data, thumbnail.width, thumbnail.height, dst)
            } else {
                return null
            }
        } else {
            return null
        }


        return mapPath
    }

    /**
     * Renames a map and its thumbnail together by base name inside ".../MaxstAR/3DMap". E.g.
     * ("obj_a", "room") turns obj_a.3dmap and obj_a.png into room.3dmap and room.png. Existing
     * targets with those names are deleted first, so a duplicate name replaces the older pair.
     */
    fun convertMapFile(originalName: String?, convertName: String?) { //map file
        if(originalName == null || convertName == null){
            return
        }


        val tempDir = File(externalCacheDir!!.absolutePath + "/MaxstAR/3DMap")

        val originalFilePath = tempDir.absolutePath + "/"+originalName+".3dmap"
        val originalFile = File(originalFilePath)
        val originalPngFilePath = tempDir.absolutePath + "/"+originalName+".png"
        val originalPngFile = File(originalPngFilePath)


        val convertFilePath = tempDir.absolutePath + "/"+convertName+".3dmap"
        val convertFile = File(convertFilePath)
        val convertPngFilePath = tempDir.absolutePath + "/"+convertName+".png"
        val convertPngFile = File(convertPngFilePath)

        //이름 중복 방지
        if (convertFile.exists()) {
            convertFile.delete()
        }
        if (convertPngFile.exists()) {
            convertPngFile.delete()
        }

        originalFile.renameTo(File(convertFilePath)) //delete old file
        originalPngFile.renameTo(File(convertPngFilePath))
    }

    /**
     * Picks the next map number. For each .3dmap file it takes the text after the last underscore
     * and before the first dot, and keeps the largest number found. E.g. obj_<d>_3.3dmap and
     * obj_<d>_7.3dmap give 7, so the result is ".../obj_<today yyMMdd>_8.3dmap". Names whose tail
     * is not a number are skipped. The counter runs across all dates, not per day.
     */
    fun getFilePath(): String? { //map file
        var mapDir = externalCacheDir!!.absolutePath + "/MaxstAR/3DMap"

        var intFileName = 0
        var dir = File(mapDir)
        var files = dir.listFiles(MapFileFilter())
        for (file in files) {
            val fileName = file.name.split("_").last().split(".").first().toIntOrNull()
            if (fileName != null) {
                if(fileName > intFileName)
                    intFileName = fileName
            }
        }

        val date = Date()
        val timeFormat = SimpleDateFormat("yyMMdd_")
        val filePath = File(mapDir)
        val firstPath = filePath.absolutePath
        val time = timeFormat.format(date)
        return firstPath + "/obj_" + time + (intFileName+1) + ".3dmap"
    }


    @Throws(IOException::class)
    fun saveMapFile(): String? {
        var mapDir = externalCacheDir!!.absolutePath + "/MaxstAR/3DMap"
        var dirMap = File(mapDir)
        if (!dirMap.exists()) {
            dirMap.mkdirs()
        }
        val date = Date()
        val timeFormat = SimpleDateFormat("MM_dd_HH_mm_ss")

        val time = timeFormat.format(date)
        var mapPath = dirMap.absolutePath + "/obj_" + time + ".3dmap"
        var filenameThumb = mapPath.substring(0, mapPath.lastIndexOf('.')) + ".png"


        val thumbnail = TrackerManager.getInstance().saveSurfaceData(mapPath)
        if (thumbnail != null) {
            if (thumbnail.width != 0 && thumbnail.height != 0) {
                val data = thumbnail.data
                val dst = File(filenameThumb)
                dst.createNewFile()
                createPNGFromGrayScaledBytes(data, thumbnail.width, thumbnail.height, dst)
            } else {
                Toast.makeText(this, "Fail to save surface data", Toast.LENGTH_SHORT).show()
                return null
            }
        } else {
            Toast.makeText(this, "Fail to save surface data", Toast.LENGTH_SHORT).show()
            return null
        }

        return mapPath
    }

    /**
     * Shared with TestActivity through util, which writes the rotated gray PNG.
     */
    @Throws(IOException::class)
    fun createPNGFromGrayScaledBytes(grayBytes: ByteArray, width: Int, height: Int, pngFile: File): Boolean =
        com.jalvolix.visualslamtool.util.createPNGFromGrayScaledBytes(grayBytes, width, height, pngFile)


    /**
     * Tears down the tracker before deinitializing the engine, the reverse of the setup order.
     */
    override fun onDestroy() {
        super.onDestroy()
        TrackerManager.getInstance().destroyTracker()
        MaxstAR.deinit()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the engine's orientation in sync when the configuration changes without recreating
        // the activity.
        MaxstAR.setScreenOrientation(newConfig.orientation)
    }

    /**
     * Resumes GL rendering, starts the sensors and then the camera, and finishes the activity if
     * the camera fails. restartAll then resets the UI and recreates the tracker before
     * startTracker is called again.
     */
    override fun onResume() {
        super.onResume()

        glSurfaceView?.onResume()

        SensorDevice.getInstance().start()
        val cameraResult = CameraDevice.getInstance().start(0, 1280, 720)
        if (cameraResult != ResultCode.Success) {
            finish()
        }

        restartAll()
        TrackerManager.getInstance().startTracker(512)
    }

    /**
     * Stops everything onResume started, in reverse order, then notifies the engine of the pause.
     */
    override fun onPause() {
        super.onPause()

        glSurfaceView?.onPause()
        TrackerManager.getInstance().stopTracker()
        CameraDevice.getInstance().stop()
        SensorDevice.getInstance().stop()
        MaxstAR.onPause()
    }

    /**
     * Sets the local flag and the renderer together so that touch handling and drawing agree on
     * which mode is active.
     */
    fun setScaleAxisMode() {
        positionMode = false
        renderer!!.enablePositionMode(false)
    }

    fun setPositionAxisMode() {
        positionMode = true
        renderer!!.enablePositionMode(true)
    }

    /**
     * Returns the flow to the start screen: stops the surface search, hides every step fragment
     * and shows the start view. It then stops, destroys and restarts the tracker, clears the edit
     * modes in both the activity and the renderer, clears the saved-file marker and resets the
     * title. The curScale values are left unchanged.
     */
    fun restartAll() {
        TrackerManager.getInstance().quitFindingSurface()
        restartButton?.visibility = View.INVISIBLE
        initializeView?.hide()
        mappingView?.hide()
        pinView?.hide()
        testView?.hide()
        startView?.show()

        TrackerManager.getInstance().stopTracker()
        TrackerManager.getInstance().destroyTracker()
        TrackerManager.getInstance().startTracker(512)

        isAxisEditMode = false
        isAnchorMode = false
        renderer!!.setMappingMode(false)
        renderer!!.setAxisMode(isAxisEditMode)

        tempSavedFile = ""
        titleTextView?.setText(R.string.lbl_ready_title_string)
    }

    /**
     * Euclidean distance in pixels between pointers 0 and 1, computed only when more than two
     * pointers are down and 0 otherwise.
     */
    private fun spacing(event: MotionEvent): Float {
        var distance = 0f
        if (event.pointerCount > 2) {
            val x = (event.getX(0) - event.getX(1)).toDouble()
            val y = (event.getY(0) - event.getY(1)).toDouble()
            distance = Math.sqrt(x * x + y * y).toFloat()
        }
        return distance
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The scale detector sees every event first, even when the method then returns early
        // because the tracker is not active.
        scaleGestureDetector!!.onTouchEvent(event)
        if (renderer == null || renderer != null && !renderer!!.trackerActivated) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A hit on an axis handle starts a drag from this point; otherwise the touched
                // screen point is converted to a world position.
                selectedAxis = selectAxis(event.x, event.y)
                if (selectedAxis != 0) {
                    prevX = event.x
                    prevY = event.y
                } else {
                    val screenCoord = floatArrayOf(event.x, event.y)
                    val retWorldPos = FloatArray(3)
                    TrackerManager.getInstance().getWorldPositionFromScreenCoordinate(screenCoord, retWorldPos)

                    if (retWorldPos[0] != 0f || retWorldPos[1] != 0f || retWorldPos[2] != 0f) {
                    }
                }
                return true
            }

            // The lift does not return early, so after any anchor change this case falls through
            // to the final return false.
            MotionEvent.ACTION_UP -> {

                // Tapping an existing anchor removes it, tapping elsewhere adds one.
                if (isAnchorMode) {
                    anchorEditor!!.tap(event.x, event.y)
                }
            }

            // Consumes the move only when a handle was hit on ACTION_DOWN and axis edit mode is
            // on; otherwise it returns false.
            MotionEvent.ACTION_MOVE -> {
                if (selectedAxis != 0 && isAxisEditMode) {
                    curX = event.x
                    curY = event.y
                    val deltaX = curX - prevX
                    val deltaY = curY - prevY
                    prevX = curX
                    prevY = curY

                    if (positionMode) {
                        moveBoundingBox(selectedAxis, curX, curY, deltaX, deltaY)
                    } else {
                        scaleBoundingBox(selectedAxis, curX, curY, deltaX, deltaY)
                    }
                    return true
                } else {
                    return false
                }
            }
        }

        return false
    }

    /**
     * Last cumulative pinch value seen in the current gesture; 0 means no baseline has been
     * recorded yet.
     */
    private var beforeValue = 0f

    /**
     * Multiplies all three scales by (1 + transScale), e.g. 0.055 turns 2.0 into 2.11. The step is
     * dropped only if any result would be negative. All three absolute values are sent in one
     * set_scale command.
     */
    private fun pinchScale(transScale: Float) {
        val newScaleX = curScaleX * (1 + transScale)
        val newScaleY = curScaleY * (1 + transScale)
        val newScaleZ = curScaleZ * (1 + transScale)

        if (newScaleX < 0 || newScaleY < 0 || newScaleZ < 0) {
            return
        }

        curScaleX = newScaleX
        curScaleY = newScaleY
        curScaleZ = newScaleZ

        var di_JsonContent = "{\"medium_scanner\":\"set_scale\",\"x_scale\":" + curScaleX + ",\"y_scale\":" + curScaleY + ",\"z_scale\":" + curScaleZ + "}"
        TrackerManager.getInstance().addTrackerData(di_JsonContent, false)

    }

    /**
     * Tests three handle points 0.25 from the box center, along +X, -Z and -Y, against the same
     * 5%-of-short-side radius used for anchors. It returns 1, 2 or 3 for the handle hit, or 0 when
     * none is within range.
     */
    private fun selectAxis(x: Float, y: Float): Int {
        synchronized(renderer!!.sharedProjData) {
            System.arraycopy(renderer!!.sharedProjData, 0, curProjData, 0, 16)
        }

        synchronized(renderer!!.sharedViewData) {
            System.arraycopy(renderer!!.sharedViewData, 0, curViewData, 0, 16)
        }

        synchronized(renderer!!.sharedCenterCoord) {
            System.arraycopy(renderer!!.sharedCenterCoord, 0, curCenterCoord, 0, 3)
        }

        // This matrix projects world space coordinates into screen space coordinates.
        com.jalvolix.ar.Matrix.multiplyMM(curModelData, 0, curProjData, 0, curViewData, 0)

        val shortSide = if (renderer!!.surfaceWidth < renderer!!.surfaceHeight) renderer!!.surfaceWidth else renderer!!.surfaceHeight
        val regionWidth = shortSide * 0.05f
        val regionSquare = regionWidth * regionWidth
        var minDist = regionSquare
        var selectedAxis = 0

        // X axis.
        com.jalvolix.ar.Matrix.setIdentityM(curWorldPosition, 0)
        curWorldPosition[12] = curCenterCoord[0] + 0.25f
        curWorldPosition[13] = curCenterCoord[1]
        curWorldPosition[14] = curCenterCoord[2]

        com.jalvolix.ar.Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)
        var axisWorldX = curProjPosition[12] / curProjPosition[15]
        var axisWorldY = -curProjPosition[13] / curProjPosition[15]

        var axisX = axisWorldX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
        var axisY = axisWorldY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f
        var dx = axisX - x
        var dy = axisY - y
        var distSquare = dx * dx + dy * dy

        if (distSquare < minDist) {
            minDist = distSquare
            selectedAxis = 1
        }

        // Z axis.
        com.jalvolix.ar.Matrix.setIdentityM(curWorldPosition, 0)
        curWorldPosition[12] = curCenterCoord[0]
        curWorldPosition[13] = curCenterCoord[1]
        curWorldPosition[14] = curCenterCoord[2] - 0.25f

        com.jalvolix.ar.Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)
        axisWorldX = curProjPosition[12] / curProjPosition[15]
        axisWorldY = -curProjPosition[13] / curProjPosition[15]

        axisX = axisWorldX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
        axisY = axisWorldY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f
        dx = axisX - x
        dy = axisY - y
        distSquare = dx * dx + dy * dy

        if (distSquare < minDist) {
            minDist = distSquare
            selectedAxis = 2
        }

        // Y axis.
        com.jalvolix.ar.Matrix.setIdentityM(curWorldPosition, 0)
        curWorldPosition[12] = curCenterCoord[0]
        curWorldPosition[13] = curCenterCoord[1] - 0.25f
        curWorldPosition[14] = curCenterCoord[2]

        com.jalvolix.ar.Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)
        axisWorldX = curProjPosition[12] / curProjPosition[15]
        axisWorldY = -curProjPosition[13] / curProjPosition[15]

        axisX = axisWorldX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
        axisY = axisWorldY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f
        dx = axisX - x
        dy = axisY - y
        distSquare = dx * dx + dy * dy

        if (distSquare < minDist) {
            selectedAxis = 3
        }

        return selectedAxis
    }

    /**
     * Turns a pixel drag into signed pixels along the chosen axis. It projects the box center and
     * a point 0.15 along the axis to the screen and normalizes the on-screen direction, then takes
     * its dot product with the drag. E.g. a direction of (3, 4) normalizes to (0.6, 0.8), and a
     * drag of (10, 0) gives 6. Axis 0 returns 0.
     */
    private fun calculateProjectedDelta(axis: Int, x: Float, y: Float, deltaX: Float, deltaY: Float): Float {
        if (axis == 0) {
            return 0f
        }

        // This matrix transforms coordinates from camera frame to clipping frame.
        synchronized(renderer!!.sharedProjData) {
            System.arraycopy(renderer!!.sharedProjData, 0, curProjData, 0, 16)
        }

        // This matrix transforms coordinates from world frame to camera frame.
        synchronized(renderer!!.sharedViewData) {
            System.arraycopy(renderer!!.sharedViewData, 0, curViewData, 0, 16)
        }

        synchronized(renderer!!.sharedCenterCoord) {
            System.arraycopy(renderer!!.sharedCenterCoord, 0, curCenterCoord, 0, 3)
        }

        // This matrix projects world space coordinates into screen space coordinates.
        com.jalvolix.ar.Matrix.multiplyMM(curModelData, 0, curProjData, 0, curViewData, 0)

        // Original position of bounding box
        curWorldPosition[12] = curCenterCoord[0]
        curWorldPosition[13] = curCenterCoord[1]
        curWorldPosition[14] = curCenterCoord[2]
        com.jalvolix.ar.Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)

        var originalX = curProjPosition[12] / curProjPosition[15]
        var originalY = -curProjPosition[13] / curProjPosition[15]

        originalX = originalX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
        originalY = originalY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f

        // Selected axis vertex of bounding box
        com.jalvolix.ar.Matrix.setIdentityM(curWorldPosition, 0)
        if (axis == 1) {
            curWorldPosition[12] = curCenterCoord[0] + 0.15f
            curWorldPosition[13] = curCenterCoord[1]
            curWorldPosition[14] = curCenterCoord[2]
        }else if(axis == 2){
            curWorldPosition[12] = curCenterCoord[0]
            curWorldPosition[13] = curCenterCoord[1]
            curWorldPosition[14] = curCenterCoord[2] + 0.15f

        }else {
            curWorldPosition[12] = curCenterCoord[0]
            curWorldPosition[13] = curCenterCoord[1] + 0.15f
            curWorldPosition[14] = curCenterCoord[2]
        }

        com.jalvolix.ar.Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)

        var axisVertexX = curProjPosition[12] / curProjPosition[15]
        var axisVertexY = -curProjPosition[13] / curProjPosition[15]

        axisVertexX = axisVertexX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
        axisVertexY = axisVertexY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f

        val dx = axisVertexX - originalX
        val dy = axisVertexY - originalY

        // Reciprocal of the on-screen axis length, so multiplying dx and dy by it yields a unit
        // direction.
        val length = 1f / sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        val normalizeX = length * dx
        val normalizeY = length * dy

        return normalizeX * deltaX + normalizeY * deltaY
    }

    /**
     * Sends a relative move on one axis, scaled by the shorter surface side. E.g. with a side of
     * 1080, each projected pixel becomes 1080*0.000002 = 0.00216, so a delta of 50 moves 0.108.
     * Axis 1 maps to x_pos, 2 to z_pos and anything else to y_pos.
     */
    private fun moveBoundingBox(axis: Int, x: Float, y: Float, deltaX: Float, deltaY: Float) {
        val delta = calculateProjectedDelta(axis, x, y, deltaX, deltaY)
        if (delta == 0f) {
            return
        }

        val shortSide = if (renderer!!.surfaceWidth < renderer!!.surfaceHeight) renderer!!.surfaceWidth else renderer!!.surfaceHeight

        val FACTOR = 0.000002f
        val move = delta * (shortSide * FACTOR)

        var di_JsonContent = "{\"medium_scanner\":\"move_pos\","
        if (axis == 1) {
            di_JsonContent += "\"x_pos\":" + move + "}"
        } else if (axis == 2) {
            di_JsonContent += "\"z_pos\":" + move + "}"
        } else {
            di_JsonContent += "\"y_pos\":" + move + "}"
        }

        TrackerManager.getInstance().addTrackerData(di_JsonContent, false)
    }

    /**
     * Sends an absolute scale for one axis. The factor is 1 + delta*shortSide*0.000002, e.g. delta
     * 100 on a 1080 side gives 1.216, taking curScaleX from 1.0 to 1.216.
     */
    private fun scaleBoundingBox(axis: Int, x: Float, y: Float, deltaX: Float, deltaY: Float) {
        var delta = calculateProjectedDelta(axis, x, y, deltaX, deltaY)

        if (delta == 0f) {
            return
        } else if(axis == 2 || axis == 3){
            delta = delta.unaryMinus() // 반전값 곱하기
        }

        val shortSide = if (renderer!!.surfaceWidth < renderer!!.surfaceHeight) renderer!!.surfaceWidth else renderer!!.surfaceHeight

        var FACTOR = 0.000002f // normal size

        var scaleUpDown = 1f + delta * (shortSide * FACTOR)

        var di_JsonContent = "{\"medium_scanner\":\"set_scale\","
        if (axis == 1) {
            // A step is applied only if the new scale stays in (0.2, 5.0]; otherwise the method
            // returns with the scale unchanged and nothing sent.
            if (scaleUpDown * curScaleX > 0.2 && scaleUpDown * curScaleX <= 5.0) {
                curScaleX *= scaleUpDown
                di_JsonContent += "\"x_scale\":" + curScaleX + "}"
            } else {
                return
            }
        } else if (axis == 2) {
                if (scaleUpDown * curScaleZ > 0.2 && scaleUpDown * curScaleZ <= 5.0) {
                    curScaleZ *= scaleUpDown
                    di_JsonContent += "\"z_scale\":" + curScaleZ + "}"
                } else {
                    return
                }
        } else {
            if (scaleUpDown * curScaleY > 0.2 && scaleUpDown * curScaleY <= 5.0) {
                curScaleY *= scaleUpDown
                di_JsonContent += "\"y_scale\":" + curScaleY + "}"
            } else {
                return
            }

        }

        TrackerManager.getInstance().addTrackerData(di_JsonContent, false)
    }

}
