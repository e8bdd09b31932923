package com.jalvolix.visualslamtool.MapCreation

import android.opengl.Matrix
import com.jalvolix.ar.TagAnchor
import com.jalvolix.ar.TrackerManager

/**
 * Pin editing by taps, shared by MapCreationActivity's anchor mode and TestActivity: a tap on an
 * anchor removes it, a tap elsewhere on the surface adds one. It reads the renderer's shared
 * matrices and anchors under their locks.
 */
class AnchorEditor(private val renderer: MapCreationRenderer?) {

    /**
     * Embedded in the anchor_name of every add_anchor command, as "anchor" followed by this
     * number.
     */
    private var anchorCount = 0

    /**
     * Scratch buffers of selectAnchor; each call overwrites them.
     */
    private val curProjData = FloatArray(16)
    private val curViewData = FloatArray(16)
    private val curModelData = FloatArray(16)
    private val curWorldPosition = FloatArray(16)
    private val curProjPosition = FloatArray(16)

    /**
     * Removes the anchor under the screen point (x, y), or adds one where the point meets the
     * surface.
     */
    fun tap(x: Float, y: Float) {
        var screenCoord = floatArrayOf(x, y)
        var selectedAnchor = selectAnchor(screenCoord[0], screenCoord[1])

        if (selectedAnchor != null) {
            // Builds e.g. {"object":"remove_anchor","position":"0.1,0.0,-0.5"} from
            // the copy that selectAnchor returned, with the position as one
            // comma-separated string.
            var di_JsonContent = "{\"object\":\"remove_anchor\","
            di_JsonContent += "\"position\":\"" + selectedAnchor.positionX.toFloat() + "," + selectedAnchor.positionY.toFloat() + "," + selectedAnchor.positionZ.toFloat() + "\"}"
            TrackerManager.getInstance().addTrackerData(di_JsonContent, false)

        } else {
            val retWorldPos = FloatArray(3)
            TrackerManager.getInstance().getWorldPositionFromScreenCoordinate(screenCoord, retWorldPos)
            // An all-zero world position counts as no surface under the finger, so no
            // anchor is added.
            if (retWorldPos[0] != 0f || retWorldPos[1] != 0f || retWorldPos[2] != 0f) {
                var endX = retWorldPos[0]
                var endZ = retWorldPos[2]

                var di_JsonContent = "{\"object\":\"add_anchor\","
                di_JsonContent += "\"anchor_name\":\"anchor" + anchorCount + "\","
                // E.g.
                // {"object":"add_anchor","anchor_name":"anchor0","position":"0.1,0.0,-0.5","rotation":"0.0,0.0,0.0","scale":"1.0,1.0,1.0"},
                // with rotation and scale always fixed.
                di_JsonContent += "\"position\":\"" + endX + "," + retWorldPos[1] + "," + endZ + "\"," + "\"rotation\":\"0.0,0.0,0.0\"," + "\"scale\":\"1.0,1.0,1.0\"}"
                TrackerManager.getInstance().addTrackerData(di_JsonContent, false)
            }
        }
    }

    /**
     * Projects every anchor to screen pixels and returns the one nearest to (x, y) within 5% of
     * the shorter surface side. E.g. on 1080x1920 that is 54 px, compared as the squared value
     * 2916. It returns a new TagAnchor holding only the name and position, so the caller never
     * holds an object from the shared list after the lock is released.
     */
    fun selectAnchor(x: Float, y: Float): TagAnchor? {
        synchronized(renderer!!.sharedProjData) {
            System.arraycopy(renderer!!.sharedProjData, 0, curProjData, 0, 16)
        }

        synchronized(renderer!!.sharedViewData) {
            System.arraycopy(renderer!!.sharedViewData, 0, curViewData, 0, 16)
        }

        // This matrix projects world space coordinates into screen space coordinates.
        Matrix.multiplyMM(curModelData, 0, curProjData, 0, curViewData, 0)

        val shortSide = if (renderer!!.surfaceWidth < renderer!!.surfaceHeight) renderer!!.surfaceWidth else renderer!!.surfaceHeight
        val regionWidth = shortSide * 0.05f
        val regionSquare = regionWidth * regionWidth
        var minDist = regionSquare
        var selectedAnchor: TagAnchor? = null

        // The anchor list and its count are read inside the lock, so the renderer cannot change
        // them partway through the scan.
        synchronized(renderer!!.sharedAnchorList) {
            for (i in 0 until renderer!!.sharedAnchorCount) {
                val anchor = renderer!!.sharedAnchorList[i]
                Matrix.setIdentityM(curWorldPosition, 0)
                curWorldPosition[12] = anchor.positionX.toFloat()
                curWorldPosition[13] = anchor.positionY.toFloat()
                curWorldPosition[14] = anchor.positionZ.toFloat() - 0.04f

                Matrix.multiplyMM(curProjPosition, 0, curModelData, 0, curWorldPosition, 0)
                // Perspective divide to normalized device coordinates. Y is negated because screen
                // pixels grow downward.
                val axisWorldX = curProjPosition[12] / curProjPosition[15]
                val axisWorldY = -curProjPosition[13] / curProjPosition[15]

                // Maps [-1, 1] to pixels, e.g. NDC x 0.5 on a 1080-wide surface gives 0.5*540 +
                // 540 = 810.
                val axisX = axisWorldX * renderer!!.surfaceWidth / 2 + renderer!!.surfaceWidth / 2f
                val axisY = axisWorldY * renderer!!.surfaceHeight / 2 + renderer!!.surfaceHeight / 2f
                val dx = axisX - x
                val dy = axisY - y
                val distSquare = dx * dx + dy * dy

                if (distSquare < minDist) {
                    minDist = distSquare
                    selectedAnchor = anchor
                }
            }

            var retAnchor: TagAnchor? = null
            if (selectedAnchor != null) {
                retAnchor = TagAnchor()
                retAnchor?.name = selectedAnchor!!.name
                retAnchor?.positionX = selectedAnchor!!.positionX
                retAnchor?.positionY = selectedAnchor!!.positionY
                retAnchor?.positionZ = selectedAnchor!!.positionZ
            }

            return retAnchor
        }
    }
}
