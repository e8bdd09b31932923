/*
 * Handles a tap on one map row. In select mode it flips the row's check mark, keeps the activity's
 * selection list in step, and refreshes the item menu and the list. Otherwise it opens
 * TestActivity with the row's file path.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Intent
import android.view.View

internal class MapManagementActivityItem3DMapAdapterGetViewClosure(private val adapter: MapManagementActivity.Item3DMapAdapter,
                                                                   private val item: Item_3Dmap)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // In select mode a tap toggles membership in selectMapFileList instead of opening the map.
        if (adapter.activity.isSelectMode) {
            // Any check value other than INVISIBLE, such as VISIBLE or GONE, counts as selected,
            // so the tap deselects the row.
            if (item.check == View.INVISIBLE) {
                item.check = View.VISIBLE
                adapter.activity.selectMapFileList.add(item)
            }
            else {
                item.check = View.INVISIBLE
                adapter.activity.selectMapFileList.remove(item)
            }

            adapter.activity.showItemMenu()
            // The activity's own adapter must already be set, or this line throws.
            adapter.activity.adapter!!.notifyDataSetChanged()

        } else {
            val intent = Intent(adapter.activity, TestActivity::class.java)
            intent.putExtra("filePath", item.filePath)
            adapter.activity.startActivity(intent)
        }
    }
}
