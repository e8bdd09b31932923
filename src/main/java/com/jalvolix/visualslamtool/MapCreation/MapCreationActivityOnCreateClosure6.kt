/*
 * Saves the tracked surface map to the activity's temp path and writes its grayscale thumbnail as
 * a PNG beside it. It shows the failure view when no usable thumbnail comes back. After a
 * successful save it tears the tracker down, and 200 ms later starts a new one loaded from the
 * saved file. It then moves the screen from mapping to pin placement with anchor mode on. The PNG
 * path is kept in the activity as tempFileImagePath.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.os.Handler

import com.jalvolix.ar.TrackerManager
import com.jalvolix.visualslamtool.R

import java.io.File

class MapCreationActivityOnCreateClosure6(private val activity: MapCreationActivity) : () -> Unit {
    override fun invoke() {
        val tempFilePath = activity.getTempFilePath()
        val thumbnail = TrackerManager.getInstance().saveSurfaceData(tempFilePath)
        if (thumbnail == null) {
            activity.mapCreateFailView!!.show()
        } else {
            // A zero width or height also shows the failure view and returns before any file or
            // tracker change.
            if (thumbnail.width == 0 || thumbnail.height == 0) {
                activity.mapCreateFailView!!.show()
                return
            }
            // Cuts at the last '.', so the temp path needs one for substring to get a valid end
            // index.
            val pngFilePath = tempFilePath.substring( // 확장자 .3dmap 을 .png 로 변경
                0,
                tempFilePath.lastIndexOf('.')
            ) + ".png"
            val pngFile = File(pngFilePath)
            pngFile.createNewFile()
            
            activity.createPNGFromGrayScaledBytes(
                thumbnail.data,
                thumbnail.width,
                thumbnail.height,
                pngFile
            )

            activity.tempFileImagePath = pngFilePath
            TrackerManager.getInstance().quitFindingSurface()
            TrackerManager.getInstance().stopTracker()
            TrackerManager.getInstance().destroyTracker()
            // Reload the saved map into a fresh tracker once the old one is torn down
            Handler().postDelayed({
                val file = File(tempFilePath)
                // If the saved map is gone by then, no tracker starts and the mapping view stays
                // on screen.
                if (file.exists()) {
                    TrackerManager.getInstance().startTracker(8)
                    TrackerManager.getInstance().setTrackingOption(TrackerManager.TrackingOption.NORMAL_TRACKING)
                    TrackerManager.getInstance().addTrackerData(file.absolutePath, false)
                    TrackerManager.getInstance().loadTrackerData()
                    activity.titleTextView!!.setText(R.string.lbl_pin_title)
                    activity.isAxisEditMode = false
                    activity.isAnchorMode = true
                    activity.renderer!!.setAxisMode(activity.isAxisEditMode)
                    activity.mappingView!!.hide()
                    activity.pinView!!.show()
                }
            }, 200)
        }
    }
}
