/*
 * Robolectric tests that drive MapCreationActivity through its steps: start, surface search,
 * mapping with box editing, pins, test save, rename and the saved view. open() builds the activity
 * and plays the GL thread's part through Host, and the helpers toMapping, toPins and toRename
 * chain into one another to reach a later step. Assertions read view visibility, titles, the
 * renderer's shared state and files under the external cache's MaxstAR/3DMap. After an action,
 * tests call Host.frames or Host.settle, because results appear only after a drawn frame or after
 * work posted to the main looper.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.Host
import com.jalvolix.visualslamtool.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapCreationActivityTest {
    private lateinit var controller: ActivityController<MapCreationActivity>
    private lateinit var activity: MapCreationActivity
    private lateinit var renderer: MapCreationRenderer
    private lateinit var surface: View
    /**
     * A getter, so it follows the activity assigned in each test's open().
     */
    private val mapDir get() = File(activity.externalCacheDir, "MaxstAR/3DMap")
    /**
     * Same yyMMdd form as the numbered map names, e.g. obj_<today>_1.3dmap.
     */
    private val today get() = SimpleDateFormat("yyMMdd").format(Date())

    @Before
    fun open() {
        // setup() takes the activity through create, start and resume before the tests touch it.
        controller = Robolectric.buildActivity(MapCreationActivity::class.java).setup()
        activity = controller.get()
        renderer = activity.renderer!!
        surface = activity.findViewById(R.id.surfaceView)
        // The renderer callbacks are called directly on the test thread; one frame then lets the
        // first tracker update run.
        Host.startSurface(renderer)
        Host.frames(renderer)
    }

    @After
    fun close() {
        // Two tests destroy the activity themselves, so it is only torn down here if still alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Lookups go through the fragment's view because several steps reuse the same ids, such as
     * saveButton and helpButton.
     */
    private fun button(fragment: Int, id: Int) = activity.findViewById<View>(fragment).findViewById<Button>(id)
    private fun text(fragment: Int, id: Int) = activity.findViewById<View>(fragment).findViewById<TextView>(id).text.toString()
    private fun title() = activity.findViewById<TextView>(R.id.title).text.toString()
    private fun restartButton() = activity.findViewById<View>(R.id.restartButton)

    private fun toMapping() {
        button(R.id.startView, R.id.startButton).performClick()
        // One frame is enough here for the searched surface to be found and the mapping step to
        // open.
        Host.frames(renderer)
    }

    private fun toPins() {
        toMapping()
        button(R.id.mappingView, R.id.saveButton).performClick()
        // The pin step only appears after a 200 ms main-looper delay, as nextSaves... shows.
        Host.settle(200)
        Host.frames(renderer)
    }

    private fun toRename() {
        toPins()
        // Pin save opens the test step; test save writes obj_<today>_1 and opens rename.
        button(R.id.pin_view, R.id.saveButton).performClick()
        button(R.id.test_view, R.id.saveButton).performClick()
        Host.settle()
    }

    /** Drags from the handle at offset (dx, dy, dz) of the box center, along it on screen, by step pixels. */
    private fun dragHandle(dx: Float, dy: Float, dz: Float, step: Float) {
        val c = renderer.sharedCenterCoord
        val center = Host.screenOf(renderer, c[0], c[1], c[2])
        val handle = Host.screenOf(renderer, c[0] + dx, c[1] + dy, c[2] + dz)
        // Screen distance from center to handle, used to turn the drag into a unit direction so
        // step is in pixels along the axis.
        val length = Math.hypot((handle[0] - center[0]).toDouble(), (handle[1] - center[1]).toDouble()).toFloat()
        Host.touch(surface, MotionEvent.ACTION_DOWN, handle[0], handle[1])
        // Moves step pixels along the on-screen center-to-handle line; e.g. step 50 on the x
        // handle shifts the center by 50 * 1080 * 0.000002 = 0.108.
        Host.touch(surface, MotionEvent.ACTION_MOVE, handle[0] + step * (handle[0] - center[0]) / length, handle[1] + step * (handle[1] - center[1]) / length)
        // UP goes back at the start point; the MOVE alone carries the change.
        Host.touch(surface, MotionEvent.ACTION_UP, handle[0], handle[1])
        Host.frames(renderer)
    }

    /** Two fingers around (540, 200), one event per span: down, second finger down, moves, second finger up. */
    private fun pinch(vararg spans: Float) {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, count: Int, span: Float) {
            // Fingers sit at 540 minus and plus span/2, so span 400 puts them at 340 and 740.
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = 540f + (it - 0.5f) * span; y = 200f; pressure = 1f; size = 1f } }
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // Pointer index 1 shifted into the action's index bits, marking the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, spans[0])
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2, spans[0])
        // Each later span becomes a move; the first move is the baseline, so spans 400,600,900
        // scale by 900/600 = 1.5, and 400,600 scale by nothing.
        for (span in spans.drop(1)) send(MotionEvent.ACTION_MOVE, 2, span)
        send(MotionEvent.ACTION_POINTER_UP or second, 2, spans.last())
        send(MotionEvent.ACTION_UP, 1, spans.last())
    }

    @Test
    fun opensOnTheStartStepWithTheTrackerRunning() {
        // Opening the screen asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(renderer.trackerActivated)
        assertEquals(activity.getString(R.string.lbl_ready_title_string), title())
        assertTrue(shown(R.id.startView))
        assertTrue(shown(R.id.ready_guide))
        // INVISIBLE, not GONE, while on the start step.
        assertEquals(View.INVISIBLE, restartButton().visibility)
    }

    @Test
    fun startSearchesAndTheFoundSurfaceOpensMapping() {
        button(R.id.startView, R.id.startButton).performClick()
        // The step changes at once on the click, before any frame.
        assertTrue(shown(R.id.initializeView))
        assertFalse(shown(R.id.startView))
        assertEquals(View.VISIBLE, restartButton().visibility)
        assertEquals(activity.getString(R.string.lbl_initializing_title), title())

        Host.frames(renderer)
        assertFalse(shown(R.id.initializeView))
        assertTrue(shown(R.id.mappingView))
        assertTrue(activity.isAxisEditMode)
    }

    @Test
    fun handleDragsAndPinchesEditTheBox() {
        toMapping()
        val before = renderer.sharedCenterCoord.clone()
        dragHandle(0.25f, 0f, 0f, 50f)
        // The move is along x only, so z must not change.
        assertEquals(before[0] + 50 * 1080 * 0.000002f, renderer.sharedCenterCoord[0], 1e-3f)
        assertEquals(before[2], renderer.sharedCenterCoord[2], 1e-6f)

        // sizebutton switches handle drags from moving the box to scaling it.
        button(R.id.mappingView, R.id.sizebutton).performClick()
        // Dragging the z handle outward grows only the Z scale; X stays at 1.
        dragHandle(0f, 0f, -0.25f, 50f)
        assertTrue(activity.curScaleZ > 1f)
        assertEquals(1f, activity.curScaleX)
        pinch(400f, 600f, 900f)
        // After the pinch X and Y end at the same value, 1.5.
        assertEquals(1.5f, activity.curScaleX, 1e-3f)
        assertEquals(activity.curScaleX, activity.curScaleY)

        button(R.id.mappingView, R.id.saveButton).performClick()
        // Field 6 of the saved map's "box" line carries the Z scale.
        val box = File(mapDir, "temp.3dmap").readLines().first { it.startsWith("box") }.split(" ")
        assertEquals(activity.curScaleZ, box[6].toFloat(), 1e-4f)
    }

    @Test
    fun nextSavesTheMapWithAGrayTurnedThumbnailThenOpensPins() {
        toMapping()
        button(R.id.mappingView, R.id.saveButton).performClick()
        assertTrue(File(mapDir, "temp.3dmap").exists())
        val png = BitmapFactory.decodeFile(File(mapDir, "temp.png").path)
        // Taller than wide because the thumbnail is turned 90 degrees.
        assertTrue(png.height > png.width)
        val pixel = png.getPixel(png.width / 2, png.height / 3)
        // Gray pixels have equal red, green and blue.
        assertEquals(Color.red(pixel), Color.green(pixel))
        assertEquals(Color.red(pixel), Color.blue(pixel))
        assertFalse(shown(R.id.pin_view))

        Host.settle(200)
        assertTrue(shown(R.id.pin_view))
        assertEquals("Total pins:0", text(R.id.pin_view, R.id.pinTextView))
        assertEquals(activity.getString(R.string.lbl_pin_title), title())
    }

    @Test
    fun aFailedSaveShowsTheFailViewWhoseButtonRestarts() {
        toMapping()
        // Without a tracker the save fails: the fail view opens and no thumbnail is written.
        TrackerManager.getInstance().destroyTracker()
        button(R.id.mappingView, R.id.saveButton).performClick()
        assertTrue(shown(R.id.mapcreate_fail_view))
        assertFalse(File(mapDir, "temp.png").exists())

        button(R.id.mapcreate_fail_view, R.id.restartButton).performClick()
        // Restart posts its work, so the looper has to run before the start step shows.
        Host.settle()
        assertFalse(shown(R.id.mapcreate_fail_view))
        assertTrue(shown(R.id.startView))
    }

    @Test
    fun aFailedTestSaveShowsTheFailViewAndNumbersNoMap() {
        toPins()
        button(R.id.pin_view, R.id.saveButton).performClick()
        // The tracker is removed between the pin save and the test save.
        TrackerManager.getInstance().destroyTracker()
        button(R.id.test_view, R.id.saveButton).performClick()
        assertTrue(shown(R.id.mapcreate_fail_view))
        assertFalse(shown(R.id.renameView))
        // A failed test save uses up no map number.
        assertFalse(File(mapDir, "obj_${today}_1.3dmap").exists())
    }

    @Test
    fun aTapAddsAPinAndATapOnItRemovesIt() {
        toPins()
        val c = renderer.sharedCenterCoord
        // A tap 0.1 off the box center in x and z places a pin at that x.
        Host.tap(surface, Host.screenOf(renderer, c[0] + 0.1f, c[1], c[2] + 0.1f))
        Host.frames(renderer)
        assertEquals("Total pins:1", text(R.id.pin_view, R.id.pinTextView))
        val pin = renderer.sharedAnchorList[0]
        assertEquals(c[0] + 0.1f, pin.positionX, 1e-3f)

        // The pin is hit at the point 0.04 before it in z, the same point the selection test
        // measures from.
        Host.tap(surface, Host.screenOf(renderer, pin.positionX, pin.positionY, pin.positionZ - 0.04f))
        Host.frames(renderer)
        assertEquals("Total pins:0", text(R.id.pin_view, R.id.pinTextView))
    }

    @Test
    fun pinsAreSelectedWithinFivePercentOfTheShortSide() {
        toPins()
        val c = renderer.sharedCenterCoord
        Host.tap(surface, Host.screenOf(renderer, c[0], c[1], c[2]))
        Host.frames(renderer)
        val pin = renderer.sharedAnchorList[0]
        val mark = Host.screenOf(renderer, pin.positionX, pin.positionY, pin.positionZ - 0.04f)
        // A separate editor on the same renderer reads its shared anchor list.
        val editor = AnchorEditor(renderer)
        // Five percent of the 1080-pixel short side is 54 px, so 53 px off selects and 55 px off
        // does not.
        assertNotNull(editor.selectAnchor(mark[0] + 53f, mark[1]))
        assertNull(editor.selectAnchor(mark[0] + 55f, mark[1]))
    }

    @Test
    fun testSaveNumbersTheMapAndASecondPressOnlyReopensRename() {
        toPins()
        button(R.id.pin_view, R.id.saveButton).performClick()
        assertTrue(shown(R.id.test_view))
        assertEquals(activity.getString(R.string.lbl_test_title), title())

        button(R.id.test_view, R.id.saveButton).performClick()
        // The first test save of the session gets number 1.
        assertTrue(File(mapDir, "obj_${today}_1.3dmap").exists())
        assertTrue(File(mapDir, "obj_${today}_1.png").exists())
        assertTrue(shown(R.id.renameView))

        button(R.id.renameView, R.id.closeButton).performClick()
        // A second press only reopens rename; no _2 map is written.
        button(R.id.test_view, R.id.saveButton).performClick()
        assertTrue(shown(R.id.renameView))
        assertFalse(File(mapDir, "obj_${today}_2.3dmap").exists())
    }

    @Test
    fun renameMovesMapAndThumbnailThenTheSavedViewRestarts() {
        toRename()
        val edit = activity.findViewById<View>(R.id.renameView).findViewById<EditText>(R.id.editText)
        edit.setText("room")
        // The counter shows length over the 20-character cap: "room" is 4.
        assertEquals("4/20", text(R.id.renameView, R.id.countTextView))
        button(R.id.renameView, R.id.okButton).performClick()
        assertTrue(File(mapDir, "room.3dmap").exists())
        assertTrue(File(mapDir, "room.png").exists())
        assertFalse(File(mapDir, "obj_${today}_1.3dmap").exists())
        assertTrue(shown(R.id.mapSaveGuideView))

        // The saved view closes by itself after about 2 seconds and returns to the start step.
        Host.settle(2000)
        assertFalse(shown(R.id.mapSaveGuideView))
        assertTrue(shown(R.id.startView))
        assertEquals(activity.getString(R.string.lbl_ready_title_string), title())
    }

    @Test
    fun leavingWhileTheSavedViewPlaysIsSafe() {
        toRename()
        button(R.id.renameView, R.id.okButton).performClick()
        assertTrue(shown(R.id.mapSaveGuideView))
        controller.pause().stop().destroy()
        // Runs the delayed work after destroy; the test passes if nothing throws.
        Host.settle(2000)
    }

    @Test
    fun renameRefusesATakenNameKeepsAnUnchangedOneAndCapsAtTwenty() {
        toRename()
        val edit = activity.findViewById<View>(R.id.renameView).findViewById<EditText>(R.id.editText)
        val name = edit.text.toString()
        // A thumbnail with the name is enough to refuse it, with no map file present.
        File(mapDir, "taken.png").writeText("")
        edit.setText("taken")
        button(R.id.renameView, R.id.okButton).performClick()
        assertTrue(shown(R.id.renameView))
        assertTrue(File(mapDir, "obj_${today}_1.3dmap").exists())
        assertFalse(File(mapDir, "taken.3dmap").exists())

        edit.setText("a".repeat(25))
        // Input past 20 characters is cut to 20.
        assertEquals(20, edit.text.length)
        assertEquals("20/20", text(R.id.renameView, R.id.countTextView))

        edit.setText(name)
        // Confirming the name the field already held closes rename and leaves the numbered files
        // in place.
        button(R.id.renameView, R.id.okButton).performClick()
        assertFalse(shown(R.id.renameView))
        assertTrue(File(mapDir, "obj_${today}_1.3dmap").exists())
    }

    @Test
    fun restartAsksFirstAndTheBackArrowFinishes() {
        toMapping()
        restartButton().performClick()
        assertTrue(shown(R.id.restartConfirmView))
        // Confirming returns to the start step and leaves axis edit mode.
        button(R.id.restartConfirmView, R.id.yesButton).performClick()
        Host.settle()
        assertTrue(shown(R.id.startView))
        assertFalse(shown(R.id.mappingView))
        assertFalse(activity.isAxisEditMode)

        activity.findViewById<View>(R.id.btn_BackSpace).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesOpenDialogsOneAtATimeTheLaterFirst() {
        val restart = activity.supportFragmentManager.findFragmentById(R.id.restartConfirmView) as SuperFragment
        val finish = activity.supportFragmentManager.findFragmentById(R.id.finishConfirmView) as SuperFragment
        // Both dialogs open, restart first, so back has to close finish first.
        restart.show()
        finish.show()
        activity.onBackPressed()
        assertFalse(shown(R.id.finishConfirmView))
        assertTrue(shown(R.id.restartConfirmView))
        activity.onBackPressed()
        assertFalse(shown(R.id.restartConfirmView))
        assertFalse(activity.isFinishing)
        // With no dialog left, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpTogglesEachGuideAndTheChoiceIsKept() {
        val prefs = activity.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        val help = button(R.id.startView, R.id.helpButton)
        // Selected means the guide is showing; a stored true means guides are hidden.
        assertTrue(help.isSelected)
        help.performClick()
        assertFalse(shown(R.id.ready_guide))
        assertFalse(help.isSelected)
        assertTrue(prefs.getBoolean("GuideView", false))

        toMapping()
        // The hidden choice carries over to the mapping step's guide.
        assertFalse(shown(R.id.mapping_guide))
        button(R.id.mappingView, R.id.helpButton).performClick()
        Host.settle()
        assertTrue(shown(R.id.mapping_guide))
        assertFalse(prefs.getBoolean("GuideView", true))
    }

    @Test
    fun pauseResumeOrientationAndDestroyReachTheEngine() {
        toMapping()
        controller.pause()
        // The pause reaches the tracker only on the next frame.
        Host.frames(renderer)
        assertFalse(renderer.trackerActivated)
        controller.resume()
        Host.frames(renderer)
        assertTrue(renderer.trackerActivated)

        val portrait = renderer.sharedProjData.clone()
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        Host.frames(renderer)
        // A landscape configuration yields a different projection.
        assertFalse(portrait.contentEquals(renderer.sharedProjData))

        button(R.id.startView, R.id.startButton).performClick()
        Host.frames(renderer)
        controller.pause().stop().destroy()
        // After destroy the engine is gone, so saving surface data returns null.
        assertNull(TrackerManager.getInstance().saveSurfaceData(File(mapDir, "after.3dmap").path))
    }

    @Test
    fun sizeDragsStayInsideTheScaleBounds() {
        toMapping()
        button(R.id.mappingView, R.id.sizebutton).performClick()
        activity.curScaleX = 4.9f
        dragHandle(0.25f, 0f, 0f, 100f)
        // A drag that would pass a scale bound leaves the scale exactly where it was.
        assertEquals(4.9f, activity.curScaleX)
        activity.curScaleX = 0.21f
        dragHandle(0.25f, 0f, 0f, -100f)
        assertEquals(0.21f, activity.curScaleX)
        dragHandle(0.25f, 0f, 0f, 10f)
        // A small step inward from the bound still applies.
        assertTrue(activity.curScaleX > 0.21f)
    }

    @Test
    fun aPinchScalesOnlyInSizeModeAndItsFirstStepIsTheBaseline() {
        toMapping()
        pinch(400f, 600f, 900f)
        // Outside size mode a pinch does not scale.
        assertEquals(1f, activity.curScaleX)
        button(R.id.mappingView, R.id.sizebutton).performClick()
        pinch(400f, 600f)
        assertEquals(1f, activity.curScaleX)
        pinch(400f, 600f, 900f)
        assertEquals(1.5f, activity.curScaleX, 1e-3f)
        // The next gesture starts from 1.0 again: the same pinch scales by the same 1.5.
        pinch(400f, 600f, 900f)
        // 1.5 times 1.5.
        assertEquals(2.25f, activity.curScaleX, 1e-3f)
    }

    @Test
    fun theNextMapNumberIsOneAboveTheLargestOfAnyDate() {
        mapDir.mkdirs()
        for (name in listOf("obj_200101_3.3dmap", "obj_200102_7.3DMAP", "obj_200103_12.png", "room.3dmap", "temp.3dmap")) {
            File(mapDir, name).writeText("")
        }
        // Only .3dmap names count, matched in any case: 3 and 7 are seen, the .png's 12 is not, so
        // the next number is 8.
        assertEquals(File(mapDir, "obj_${today}_8.3dmap").absolutePath, activity.getFilePath())
    }

    @Test
    fun aThumbnailNeedsWidthTimesHeightBytesAndIsTurnedClockwise() {
        val png = File(activity.cacheDir, "t.png")
        // 5 bytes for 2x3 is refused and no file is created.
        assertFalse(activity.createPNGFromGrayScaledBytes(ByteArray(5), 2, 3, png))
        assertFalse(png.exists())
        // Bytes 0 and -1 become black and white; turning the 2x1 image clockwise makes it 1x2,
        // with black on top.
        assertTrue(activity.createPNGFromGrayScaledBytes(byteArrayOf(0, -1), 2, 1, png))
        val bitmap = BitmapFactory.decodeFile(png.path)
        assertEquals(1, bitmap.width)
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0))
        assertEquals(Color.WHITE, bitmap.getPixel(0, 1))
    }
}
