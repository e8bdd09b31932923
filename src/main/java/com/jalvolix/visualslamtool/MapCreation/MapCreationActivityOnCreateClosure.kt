package com.jalvolix.visualslamtool.MapCreation

/**
 * Forwards a pin value to whichever of pinView and testView exist, switching to the UI thread for
 * each view update.
 */
class MapCreationActivityOnCreateClosure(private val activity: MapCreationActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        if (activity.pinView != null) {
            activity.runOnUiThread { activity.pinView!!.setPin(p1) }
        }
        if (activity.testView != null) {
            activity.runOnUiThread { activity.testView!!.setPin(p1) }
        }
    }

}
