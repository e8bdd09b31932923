/*
 * Robolectric tests drive the map manager screen against fixture files in the app's external cache
 * folder MaxstAR/3DMap. They check list order and row contents, select mode with check, share and
 * delete, the per-item more and rename overlays, back handling, and opening a map in TestActivity.
 * Fixture maps are .3dmap text files with an optional 7×5 PNG thumbnail and a chosen modification
 * time. The engine-backed tests instead build a real map through MapCreationActivity and
 * TrackerManager, then feed TestActivity a surface, frames and taps through Host. Sharing is
 * checked by unpacking the chooser intent that a share click starts, and every test ends by
 * pausing, stopping and destroying each activity it built.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.text.format.Formatter
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.Host
import com.jalvolix.visualslamtool.MapCreation.MapCreationActivity
import com.jalvolix.visualslamtool.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapManagementActivityTest {
    /**
     * Base modification time in milliseconds; tests add steps of 60,000 (one minute), so a file at
     * T + 120_000 sorts as newer than one at T + 60_000.
     */
    private val T = 1_600_000_000_000L
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * mkdirs runs on every call, so fixtures can be written before the activity has ever created
     * the folder; when the folder already exists it does nothing.
     */
    private fun dir() = File(app.externalCacheDir, "MaxstAR/3DMap").apply { mkdirs() }
    /**
     * Writes n.png first when png is set, then n.3dmap holding n repeated 300 times ("beta" gives
     * 1,200 characters), and returns the .3dmap file.
     */
    private fun map(n: String, t: Long, png: Boolean = true): File {
        if (png) File(dir(), "$n.png").outputStream().use {
            // The 7-pixel width is what the thumbnail check later asserts, which tells the fixture
            // image apart from the placeholder.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The modification time is set after writeText, because writing the file would otherwise
        // replace it with the current time.
        return File(dir(), "$n.3dmap").apply { writeText(n.repeat(300)); setLastModified(t) }
    }

    /** FileProvider caches its roots statically; each Robolectric test has a new cache dir. */
    @Before
    fun freshFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * setup() takes the activity through create, start, resume and visible, so its grid is already
     * filled when the test reads it.
     */
    private fun mm() = Robolectric.buildActivity(MapManagementActivity::class.java).setup()
    /**
     * Looks a view up inside the fragment with id f; a missing fragment, fragment view or child
     * makes a !! throw, which fails the test.
     */
    private fun <T : View> FragmentActivity.fv(f: Int, id: Int): T =
        supportFragmentManager.findFragmentById(f)!!.view!!.findViewById<T>(id)!!
    /**
     * Overlays are fragments, so whether one is shown is read from the fragment's root view.
     */
    private fun FragmentActivity.vis(f: Int) = supportFragmentManager.findFragmentById(f)!!.view!!.visibility
    /**
     * Asks the adapter for row i with no view to reuse, so the row is bound from the current item
     * state before it is clicked.
     */
    private fun MapManagementActivity.row(i: Int) = gridView!!.adapter.getView(i, null, gridView)!!
    private fun MapManagementActivity.tap(i: Int, id: Int = R.id.itemButton) = row(i).findViewById<View>(id).performClick()
    private fun MapManagementActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MapManagementActivity.titles() = adapter!!.items.map { it.title }
    private fun MapManagementActivity.checks() = adapter!!.items.map { it.check }
    private fun MapManagementActivity.menu() = findViewById<View>(R.id.layout_Item_Menu).visibility
    private fun MapManagementActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks share; the file names behind the chooser's ACTION_SEND_MULTIPLE content URIs. */
    private fun MapManagementActivity.shared(b: View = findViewById<View>(R.id.shareButton)!!): List<String> {
        b.performClick()
        // nextStartedActivity takes the next intent from the shadow's queue, so each call consumes
        // one started chooser.
        val c = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        val s = c.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, s.action)
        // The last segment of each content URI is the shared file name, e.g. "c.3dmap".
        return s.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map {
            // Fails unless every URI carries the app's FileProvider authority.
            assertEquals("content://com.jalvolix.visualslamtool.fileprovider", "${it.scheme}://${it.authority}")
            it.lastPathSegment!!
        }
    }

    @Test
    fun listsMapsNewestFirstWithDateSizeThumbnail() {
        var c = mm()
        assertEquals(0, c.get().gridView!!.adapter.count) // no folder yet
        // Torn down before any fixture is written, so the second activity finds the files when it
        // is created.
        c.pause().stop().destroy()
        map("zeta", T)
        val beta = map("beta", T + 60_000, png = false)
        map("gamma", T + 60_000)
        map("temp", T + 120_000)
        c = mm()
        val a = c.get()
        // temp.3dmap is the newest file yet is not listed, and gamma comes before beta although
        // both are stamped T + 60_000.
        assertEquals(listOf("gamma.3dmap", "beta.3dmap", "zeta.3dmap"), a.titles())
        val r = a.row(1)
        assertEquals("beta.3dmap", r.findViewById<TextView>(R.id.filename).text.toString())
        // Formatted in local time from the file's own lastModified, as the row shows it.
        val date = SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Date(beta.lastModified()))
        assertEquals("Date: $date", r.findViewById<TextView>(R.id.date).text.toString())
        // beta.3dmap holds "beta" 300 times, 1,200 bytes, shown through the platform's size
        // formatter.
        assertEquals("Size: " + Formatter.formatFileSize(a, beta.length()), r.findViewById<TextView>(R.id.size).text.toString())
        val dummy = r.findViewById<ImageView>(R.id.imageView).drawable
        // beta has no PNG, so its row shows the placeholder; equal constant states identify the
        // same drawable resource.
        assertSame(app.getDrawable(R.drawable.dummyimage)!!.constantState, dummy.constantState)
        val thumb = a.row(0).findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable
        assertEquals(7, thumb.bitmap.width)
        c.pause().stop().destroy()
    }

    @Test
    fun selectModeChecksSharesAndDeletes() {
        map("a", T); map("b", T + 60_000); map("c", T + 120_000)
        val c = mm()
        val a = c.get()
        val all = a.findViewById<View>(R.id.AllLayout)
        a.click(R.id.btn_Select)
        assertEquals("Cancel", a.text(R.id.btn_Select))
        assertEquals(VISIBLE, all.visibility)
        a.click(R.id.btn_Select)
        assertEquals("Select", a.text(R.id.btn_Select))
        assertEquals(INVISIBLE, all.visibility)
        a.click(R.id.btn_Select)
        a.tap(0); a.tap(2)
        assertEquals(listOf(VISIBLE, INVISIBLE, VISIBLE), a.checks())
        assertEquals(listOf("c.3dmap", "a.3dmap"), a.selectMapFileList.map { it.title })
        assertEquals(VISIBLE, a.menu())
        assertEquals(listOf("c.3dmap", "a.3dmap"), a.shared())
        a.click(R.id.deleteButton)
        assertEquals(listOf("b.3dmap"), a.titles())
        // Deleting c and a also removes their thumbnails, leaving only b's pair on disk.
        assertEquals(listOf("b.3dmap", "b.png"), dir().list()!!.sorted())
        assertEquals(INVISIBLE, a.menu()) // nothing is checked any more
        c.pause().stop().destroy()
    }

    @Test
    fun checkToggleAllAndItemMenu() {
        map("a", T); map("b", T + 60_000); map("c", T + 120_000)
        val c = mm()
        val a = c.get()
        a.click(R.id.btn_Select)
        // In select mode the per-row more button is disabled.
        assertFalse(a.row(0).findViewById<View>(R.id.moreButton).isEnabled)
        a.tap(0)
        assertEquals(VISIBLE, a.menu())
        a.tap(0)
        assertEquals(listOf(INVISIBLE, INVISIBLE, INVISIBLE), a.checks())
        assertEquals(0, a.selectMapFileList.size)
        assertEquals(INVISIBLE, a.menu())
        a.tap(1)
        // With only b checked, All checks every row; pressed again while all are checked, it
        // unchecks every row.
        a.click(R.id.AllButton)
        assertEquals(listOf(VISIBLE, VISIBLE, VISIBLE), a.checks())
        assertEquals(VISIBLE, a.menu())
        // Sorted, so the order of the shared URIs is not checked here.
        assertEquals(listOf("a.3dmap", "b.3dmap", "c.3dmap"), a.shared().sorted())
        a.click(R.id.AllButton)
        assertEquals(listOf(INVISIBLE, INVISIBLE, INVISIBLE), a.checks())
        assertEquals(0, a.selectMapFileList.size)
        assertEquals(INVISIBLE, a.menu())
        a.tap(2)
        a.click(R.id.btn_Select) // Cancel unchecks all
        assertEquals(listOf(INVISIBLE, INVISIBLE, INVISIBLE), a.checks())
        assertEquals(0, a.selectMapFileList.size)
        assertEquals(INVISIBLE, a.menu())
        c.pause().stop().destroy()
    }

    @Test
    fun moreViewSharesRenamesAndDeletes() {
        map("a", T); map("b", T + 60_000)
        val c = mm()
        val a = c.get()
        val more = R.id.mapManagerMoreView
        val ren = R.id.renameView
        a.tap(0, R.id.moreButton)
        assertEquals(VISIBLE, a.vis(more))
        assertEquals("b.3dmap", a.fv<TextView>(more, R.id.moreTitleTextView).text.toString())
        assertEquals(listOf("b.3dmap"), a.shared(a.fv(more, R.id.moreShareButton)))
        a.fv<View>(more, R.id.moreRenameButton).performClick()
        assertEquals(INVISIBLE, a.vis(more))
        assertEquals(VISIBLE, a.vis(ren))
        val e = a.fv<EditText>(ren, R.id.editText)
        // The rename field starts with the map's name without its .3dmap extension.
        assertEquals("b", e.text.toString())
        e.setText("a") // taken: refused, neither map is touched
        a.fv<View>(ren, R.id.okButton).performClick()
        assertEquals("a".repeat(300), File(dir(), "a.3dmap").readText())
        assertEquals(listOf("a.3dmap", "a.png", "b.3dmap", "b.png"), dir().list()!!.sorted())
        e.setText("z")
        a.fv<View>(ren, R.id.okButton).performClick()
        assertEquals(INVISIBLE, a.vis(ren))
        // The accepted rename moves both files: b.3dmap to z.3dmap and b.png to z.png.
        assertEquals(listOf("a.3dmap", "a.png", "z.3dmap", "z.png"), dir().list()!!.sorted())
        // z still lists above a, matching b's newer modification time.
        assertEquals(listOf("z.3dmap", "a.3dmap"), a.titles())
        a.tap(0, R.id.moreButton)
        a.fv<View>(more, R.id.moreDeleteButton).performClick()
        assertFalse(File(dir(), "z.3dmap").exists())
        assertEquals(listOf("a.3dmap"), a.titles())
        c.pause().stop().destroy()
    }

    @Test
    fun backClosesOverlayBeforeFinishing() {
        map("a", T)
        val c = mm()
        val a = c.get()
        a.tap(0, R.id.moreButton)
        a.onBackPressed()
        assertEquals(INVISIBLE, a.vis(R.id.mapManagerMoreView))
        a.tap(0, R.id.moreButton)
        a.fv<View>(R.id.mapManagerMoreView, R.id.moreRenameButton).performClick()
        // Back from the rename overlay hides it without finishing; only the third back, with no
        // overlay open, finishes the activity.
        a.onBackPressed()
        assertEquals(INVISIBLE, a.vis(R.id.renameView))
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()
    }

    /** A map made by the engine as the creation flow makes it: surface found, one pin, saved. */
    private fun engineMap(f: File) {
        val c = Robolectric.buildActivity(MapCreationActivity::class.java).setup()
        val r = c.get().renderer!!
        // The surface is started and frames are pumped before Start is pressed, and two more
        // frames run before the centre coordinate is read.
        Host.startSurface(r)
        Host.frames(r)
        c.get().fv<View>(R.id.startView, R.id.startButton).performClick()
        Host.frames(r, 2)
        val p = r.sharedCenterCoord
        val m = TrackerManager.getInstance()
        // The anchor sits 0.3 along +X from the centre, so a later tap at the centre lands clear
        // of it; its position is written as "x,y,z".
        m.addTrackerData("{\"object\":\"add_anchor\",\"anchor_name\":\"anchor0\",\"position\":\"${p[0] + 0.3f},${p[1]},${p[2]}\"}", false)
        // A non-null result from saveSurfaceData is taken as the map having been written to f.
        assertNotNull(m.saveSurfaceData(f.path))
        c.pause().stop().destroy()
    }

    private fun open(i: Intent): ActivityController<TestActivity> {
        val c = Robolectric.buildActivity(TestActivity::class.java, i).setup()
        Host.startSurface(c.get().renderer!!)
        Host.frames(c.get().renderer!!, 2)
        return c
    }

    /** Taps the floor at the box centre, shifted dz toward -Z; returns the pin panel's text. */
    private fun TestActivity.tapFloor(dz: Float = 0f): String {
        val p = renderer!!.sharedCenterCoord
        // y = -1 is the floor height; the world point is projected to screen pixels and tapped on
        // the surface view.
        Host.tap(findViewById<View>(R.id.surfaceView)!!, Host.screenOf(renderer!!, p[0], -1f, p[2] - dz))
        // One frame is pumped so the tap is handled before the panel text is read.
        Host.frames(renderer!!)
        return pins()
    }

    private fun TestActivity.pins() = fv<TextView>(R.id.editPinView, R.id.pinTextView).text.toString()
    private fun TestActivity.save() = fv<View>(R.id.editPinView, R.id.saveButton)

    @Test
    fun itemOpensTestActivityWhichAddsAndSavesPins() {
        val f = File(dir(), "m.3dmap")
        engineMap(f)
        val m = mm()
        // Outside select mode, tapping a row opens the map rather than checking it.
        m.get().tap(0)
        val i = shadowOf(m.get()).nextStartedActivity
        // The manager is destroyed before TestActivity is built from the captured intent.
        m.pause().stop().destroy()
        assertEquals(TestActivity::class.java.name, i.component!!.className)
        assertEquals(f.absolutePath, i.getStringExtra("filePath"))
        var c = open(i)
        val t = c.get()
        // The engine map's single anchor is the starting pin.
        assertEquals("Total pins:1", t.pins())
        assertEquals(INVISIBLE, t.save().visibility)
        assertEquals("Total pins:2", t.tapFloor())
        assertEquals(VISIBLE, t.save().visibility)
        t.save().performClick()
        assertEquals(INVISIBLE, t.save().visibility)
        // The saved map now holds two lines starting with "anchor ", and saving also wrote the
        // m.png thumbnail.
        assertEquals(2, f.readLines().count { it.startsWith("anchor ") })
        assertTrue(File(dir(), "m.png").exists())
        c.pause().stop().destroy()
        // Reopening with the same intent reads the saved file, so both pins come back.
        c = open(i)
        assertEquals("Total pins:2", c.get().pins())
        c.pause().stop().destroy()
    }

    @Test
    fun pinSaveShowsOnlyWhileCountDiffersFromBaseline() {
        val f = File(dir(), "m.3dmap")
        engineMap(f)
        // Built from an explicit intent carrying only filePath, without going through the manager.
        val c = open(Intent(app, TestActivity::class.java).putExtra("filePath", f.path))
        val t = c.get()
        assertEquals(INVISIBLE, t.save().visibility) // the first count is the baseline
        assertEquals("Total pins:2", t.tapFloor())
        assertEquals(VISIBLE, t.save().visibility)
        assertEquals("Total pins:1", t.tapFloor(0.04f)) // on the new pin's mark: removed
        // Back at the baseline count of 1, the save button hides again, so it follows the count
        // rather than whether any edit happened.
        assertEquals(INVISIBLE, t.save().visibility)
        c.pause().stop().destroy()
    }
}
