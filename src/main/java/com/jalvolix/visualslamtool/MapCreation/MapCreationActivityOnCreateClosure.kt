/*
 * Posts a pin count to the activity's pinView and testView on the UI thread, skipping either view
 * while it is null.
 */
package com.jalvolix.visualslamtool.MapCreation

class MapCreationActivityOnCreateClosure(private val activity: MapCreationActivity) : (Int) -> Unit {
    override fun invoke(pinCount: Int) {
        if (activity.pinView != null) {
            activity.runOnUiThread { activity.pinView!!.setPin(pinCount) }
        }
        if (activity.testView != null) {
            activity.runOnUiThread { activity.testView!!.setPin(pinCount) }
        }
    }

}
