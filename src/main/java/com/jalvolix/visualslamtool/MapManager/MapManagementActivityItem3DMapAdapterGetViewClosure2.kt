/*
 * Fills the per-row "more" menu with three actions, in order: share, rename and delete. All of
 * them work on the files behind one map item. Rename waits for a name from the rename view, moves
 * both the .3dmap file and its .png image, then reloads the list. Delete removes the map file and
 * drops the item from the in-memory list.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View

import java.io.File

internal class MapManagementActivityItem3DMapAdapterGetViewClosure2(private val adapter: MapManagementActivity.Item3DMapAdapter,
                                                                    private val item: Item_3Dmap)
    : View.OnClickListener {

    override fun onClick(view: View?) {

        adapter.activity.moreView?.setTitle(item.title)
        // The three lambdas are matched to the buttons by position, so their order must stay
        // share, rename, delete.
        adapter.activity.moreView?.protocolForView(//shareBtn protocol
                {
                    val uris = ArrayList<Uri>()
                    val file = File(item.filePath)
                    // FileProvider throws if the file is not under a path configured for this
                    // authority.
                    uris.add(FileProvider.getUriForFile(adapter.activity.context, "com.jalvolix.visualslamtool.fileprovider", file))
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND_MULTIPLE
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    intent.type = "*/*"
                    adapter.activity.startActivity(Intent.createChooser(intent, "Share Maxst 3DMap"))

                },//renameBtn protocol
                {
                    // The menu is closed first, so that only the rename view is on screen.
                    adapter.activity.moreView?.hide()
                    val file = File(item.filePath)
                    adapter.activity.renameView?.setFileName(file.nameWithoutExtension)
                    adapter.activity.renameView?.protocolForView {//saveBtn protocol
                        val file = File(item.filePath)
                        val png = File(item.imagePath)
                        val directory = adapter.activity.externalCacheDir.absolutePath + "/MaxstAR/3DMap"
                        // "it" is the name the user entered. For example, "office" gives
                        // .../MaxstAR/3DMap/office.3dmap and office.png in the same folder.
                        val rename = directory + "/" + it + ".3dmap"
                        val renamePng = directory + "/" + it + ".png"

                        val renameFile = File(rename)
                        val renamePngFile = File(renamePng)
                        // A name that another map or image already has is refused, so neither is
                        // overwritten.
                        if (renameFile.exists() || renamePngFile.exists()) {
                            return@protocolForView
                        }
                        file.renameTo(renameFile)
                        png.renameTo(renamePngFile)
                        // Reloading from disk rebuilds the list with the new names; the adapter is
                        // given the new list object before it redraws.
                        adapter.activity.loadFiles()
                        adapter.items = adapter.activity.mapFileList
                        adapter.notifyDataSetChanged()
                    }
                    adapter.activity.renameView?.show()

                },//deleteBtn protocol
                {
                    val file = File(item.filePath)
                    file.delete()
                    // Removing the item in memory updates the list without a reload from disk,
                    // unlike rename.
                    adapter.activity.mapFileList.remove(item)
                    adapter.notifyDataSetChanged()
                })
        // The menu is shown only after its title and all three callbacks have been set.
        adapter.activity.moreView?.show()
    }
}
