/*
 * On the UI thread, replaces the initialize view with the mapping view and switches axis edit mode
 * on, passing it to the renderer.
 */
package com.jalvolix.visualslamtool.MapCreation

class MapCreationActivityOnCreateClosure2(private val activity: MapCreationActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.initializeView!!.hide()
            activity.mappingView!!.show()
            activity.isAxisEditMode = true
            activity.renderer!!.setAxisMode(activity.isAxisEditMode)
        }
    }
}
