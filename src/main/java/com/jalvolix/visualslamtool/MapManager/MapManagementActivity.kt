/*
 * Lists the saved 3D map files from the app's external cache folder in a grid, newest first, and
 * lets the user select, share or delete them. The activity keeps the full list and the list of
 * checked items. The inner adapter draws each entry and updates each entry's check value and that
 * selection list. Each change calls back into showItemMenu to show or hide the item menu. Two
 * overlay fragments (a "more" panel and a rename panel) start hidden and are tracked so the Back
 * key closes them before it leaves the screen.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.jalvolix.visualslamtool.MapCreation.SuperFragment
import com.jalvolix.visualslamtool.R

import java.io.File
import java.io.FilenameFilter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class MapManagementActivity: AppCompatActivity() {

    internal lateinit var context: Context
    internal var gridView: GridView? = null

    /**
     * True while the grid is in selection mode, where tapping an item toggles its check instead of
     * doing nothing.
     */
    internal var isSelectMode = false
    internal var adapter: Item3DMapAdapter? = null
    /**
     * Items the user has checked; the adapter's click handler and its check-all and uncheck-all
     * calls keep it up to date, and share and delete read from it.
     */
    internal var selectMapFileList = ArrayList<Item_3Dmap>()
    /**
     * After loadFiles, the adapter's items point to this same list object, so removing from it
     * also removes the entry from the grid.
     */
    internal var mapFileList = ArrayList<Item_3Dmap>()
    /**
     * Overlay fragments checked by onBackPressed; filled at the end of onCreate.
     */
    private var fragments = ArrayList<SuperFragment>()

    internal var moreView: MapManagerMoreView? = null
    internal var renameView: MapManagerRenameView? = null
    internal var editText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_management_main)
        context = this
        // The exception is swallowed so the screen still opens if the system refuses a fixed
        // orientation.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (exception: IllegalStateException) {
        }

        // From API 21 the activity draws its own status bar background, set here to white with
        // dark (light-bar) icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = ContextCompat.getColor(context, R.color.white)
        }

        val fragmentManager = supportFragmentManager
        // Both overlays are declared in the layout and start hidden; they are shown later, for
        // example by an item's more button.
        moreView = fragmentManager.findFragmentById(R.id.mapManagerMoreView) as MapManagerMoreView
        moreView?.hide()
        renameView = fragmentManager.findFragmentById(R.id.renameView) as MapManagerRenameView
        renameView?.hide()

        findViewById<Button>(R.id.btn_Select).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isSelectMode = !isSelectMode
                setSelectModeView(isSelectMode)
                adapter!!.notifyDataSetChanged()
            }
        })

        findViewById<Button>(R.id.deleteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each selected map's file and its thumbnail are deleted from storage, then the
                // entry is dropped from the backing list.
                for (dmap in selectMapFileList) {
                    File(dmap.filePath).delete()
                    File(dmap.imagePath).delete()
                    mapFileList.remove(dmap)
                }
                selectMapFileList.clear()
                // Removes any entry still marked checked from the adapter's list and refreshes the
                // grid; with nothing checked any more, the item menu hides and All is unmarked.
                adapter!!.removeCheckedItems()
                showItemMenu()
                findViewById<TextView>(R.id.AllButtonTextView).setTextColor(Color.argb(255, 100, 100, 100))
                findViewById<ImageView>(R.id.AllButtonImageView).isSelected = false
            }
        })

        findViewById<Button>(R.id.shareButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val uris = ArrayList<Uri>()
                // Only the map files are shared, not their thumbnails; each is turned into a
                // content URI through a FileProvider, whose authority string must match the
                // provider the app declares.
                for (dmap in selectMapFileList) {
                    val tmpfile = File(dmap.filePath)
                    uris.add(FileProvider.getUriForFile(this@MapManagementActivity, "com.jalvolix.visualslamtool.fileprovider", tmpfile))
                }

                val intent = Intent()
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                intent.type = "*/*"
                startActivity(Intent.createChooser(intent, "Share Maxst 3DMap"))
            }
        })

        findViewById<Button>(R.id.btn_BackSpace).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })


        // loadFiles replaces mapFileList with a new sorted list, so the adapter must be given the
        // list only after loading; otherwise it would keep the old, unsorted object.
        gridView = findViewById<GridView>(R.id.gridView)
        adapter = Item3DMapAdapter()
        loadFiles()
        adapter!!.items = mapFileList
        gridView!!.adapter = adapter

        findViewById<Button>(R.id.AllButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val allbtn_select = findViewById<ImageView>(R.id.AllButtonImageView)
                val allbtn_select_text = findViewById<TextView>(R.id.AllButtonTextView)
                val rel = findViewById<ConstraintLayout>(R.id.layout_Item_Menu)
                // The image view's selected state records whether everything is checked, so each
                // press flips between check-all (blue text, menu shown) and uncheck-all (grey
                // text, menu hidden).
                if (allbtn_select.isSelected) {
                    adapter!!.uncheckAllItems()
                    allbtn_select_text.setTextColor(Color.argb(255, 100, 100, 100))
                    allbtn_select.isSelected = false
                    rel.visibility = View.INVISIBLE
                } else {
                    adapter!!.checkAllItems()
                    allbtn_select_text.setTextColor(Color.argb(255, 74, 184, 226))
                    allbtn_select.isSelected = true
                    rel.visibility = View.VISIBLE
                }
            }
        })

        isSelectMode = false
        setSelectModeView(isSelectMode)

        fragments.add(moreView!!)
        fragments.add(renameView!!)
    }

    /**
     * Closes only one overlay per press, the last visible one in list order; the activity finishes
     * only when no overlay is showing.
     */
    override fun onBackPressed() {
        var visibleFragment: SuperFragment? = null
        for (fragment in fragments) {
            if (fragment.view!!.visibility == View.VISIBLE) {
                visibleFragment = fragment
            }
        }
        if (visibleFragment != null) {
            visibleFragment.hide()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds the list from scratch on every call; if the folder is missing, listFiles gives null
     * and the method returns with the list left empty.
     */
    fun loadFiles() {

        mapFileList.clear()

        var maxstARPath = externalCacheDir.absolutePath + "/MaxstAR/3DMap"
        val files = File(maxstARPath).listFiles(MapFileFilter()) ?: return
        for (file in files) {
            // The working file named temp.3dmap is always left out of the list.
            if (file.name == "temp.3dmap") {
                continue
            }
            val fileDate = Date(file.lastModified())
            val simpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
            val date = simpleDateFormat.format(fileDate)
            val size = Formatter.formatFileSize(context, file.length())
            // The thumbnail path is the map path with its extension swapped, e.g. /x/office.3dmap
            // becomes /x/office.png.
            mapFileList.add(Item_3Dmap(file.name
                , date
                , size
                , "${file.absolutePath.substring(0, file.absolutePath.lastIndexOf('.'))}.png"
                , file.absolutePath))
        }

        // The date text is formatted from most to least significant field, so plain string order
        // is time order. For example, "2020.05.01 10:00:00" sorts before "2019.12.31 23:59:59" in
        // descending order. Entries with the same second are then ordered by title, descending.
        mapFileList = ArrayList<Item_3Dmap>(mapFileList.sortedWith(compareByDescending<Item_3Dmap> { it.date }.thenByDescending { it.title }))

    }


    /**
     * Called after every check change so that the action menu appears only while at least one item
     * is checked.
     */
    fun showItemMenu() {
        val rel = findViewById<ConstraintLayout>(R.id.layout_Item_Menu)
        if (adapter!!.countCheckedItems() == 0) {
            rel.visibility = View.INVISIBLE
        } else {
            rel.visibility = View.VISIBLE
        }
    }

    /**
     * Leaving selection mode also unchecks every item, which clears the selection list and hides
     * the menu through uncheckAllItems.
     */
    fun setSelectModeView(mode: Boolean) {
        val layout_All = findViewById<ConstraintLayout>(R.id.AllLayout)
        val select_Button = findViewById<Button>(R.id.btn_Select)
        val allbtn_select = findViewById<ImageView>(R.id.AllButtonImageView)
        val allbtn_select_text = findViewById<TextView>(R.id.AllButtonTextView)

        if (mode) {
            select_Button.text = "Cancel"
            layout_All.visibility = View.VISIBLE
            adapter!!.selectModeAllItems(true)
            adapter!!.notifyDataSetChanged()
        } else {
            select_Button.text = "Select"
            layout_All.visibility = View.INVISIBLE
            allbtn_select_text.setTextColor(Color.argb(255, 100, 100, 100))
            allbtn_select.isSelected = false
            adapter!!.selectModeAllItems(false)
            adapter!!.uncheckAllItems()
        }
    }

    /**
     * The index is a grid position, so it must refer to the adapter's current list order.
     */
    fun modifyItemTitle(index: Int, title: String) {
        (adapter!!.getItem(index) as Item_3Dmap).setTitle(title)
        adapter!!.notifyDataSetChanged()
    }

    fun gridViewItemRemove(index: Int) {
        adapter!!.removeItem(index)
        adapter!!.notifyDataSetChanged()
    }

    private inner class MapFileFilter : FilenameFilter {
        /**
         * The extension is matched without regard to case, so ".3DMAP" files are listed too.
         */
        override fun accept(dir: File, name: String): Boolean {
            return name.toLowerCase().endsWith(".3dmap")
        }
    }

    // An item's check value is View.VISIBLE when it is checked and View.INVISIBLE when it is not.
    inner class Item3DMapAdapter : BaseAdapter() {

        val activity = this@MapManagementActivity
        var items = ArrayList<Item_3Dmap>()

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Deletes by check value, not by the selection list, so any item still checked is removed
         * from the shown list.
         */
        fun removeCheckedItems() {
            val iter = items.iterator()
            while (iter.hasNext()) {
                val tagitem = iter.next()
                if (tagitem.check == View.VISIBLE) {
                    iter.remove()
                }
            }
            notifyDataSetChanged()
        }

        fun selectModeAllItems(enable: Boolean) {
            val iter = items.iterator()
            while (iter.hasNext()) {
                val tagitem = iter.next()
                tagitem.setSelectMode(enable)
            }
        }

        /**
         * Also empties the activity's selection list, so this is the single path that resets the
         * whole selection state.
         */
        fun uncheckAllItems() {
            val iter = items.iterator()
            while (iter.hasNext()) {
                val map3D = iter.next()
                if (map3D.check == View.VISIBLE) {
                    map3D.check = View.INVISIBLE
                }
            }
            selectMapFileList.clear()
            showItemMenu()
            notifyDataSetChanged()
        }

        /**
         * Items not yet checked are appended to the selection list, so each map is in it once.
         */
        fun checkAllItems() {
            val iter = items.iterator()
            while (iter.hasNext()) {
                val map3D = iter.next()
                if (map3D.check != View.VISIBLE) {
                    selectMapFileList.add(map3D)
                }
                map3D.check = View.VISIBLE
            }
            showItemMenu()
            notifyDataSetChanged()
        }

        /**
         * Counts by check value rather than by the size of the selection list.
         */
        fun countCheckedItems(): Int {
            var cnt = 0
            val iter = items.iterator()
            while (iter.hasNext()) {
                val map3D = iter.next()
                if (map3D.check == View.VISIBLE) {
                    cnt = cnt + 1
                }
            }
            return cnt
        }

        fun addItem(item: Item_3Dmap) {
            items.add(item)
        }

        fun removeItem(index: Int) {
            items.removeAt(index)
        }

        override fun getItem(position: Int): Any {
            return items.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A new item view is built on every call instead of reusing convertView. The item is told
         * its current position, so the number it stores matches the latest draw.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val view = Item_3DmapView(getApplicationContext())
            val mapFileItem = items.get(position)
            view.setTitle(mapFileItem.getTitle())
            view.setDate(mapFileItem.getDate())
            view.setSize(mapFileItem.getSize())
            view.setImage(mapFileItem.getImagePath())
            view.setItemCheck(mapFileItem.getCheck())
            mapFileItem.setItemNumber(position)
            view.setEnable(mapFileItem.selectMode)

            val column = gridView!!.numColumns
            val row = position / column
            val col = position % column

            // A tap toggles the item's check in select mode and opens the map outside it; the more
            // button opens the more view for this map.
            var button = view.findViewById<Button>(R.id.itemButton)
            button.setOnClickListener(MapManagementActivityItem3DMapAdapterGetViewClosure(this, mapFileItem))

            button = view.findViewById(R.id.moreButton)
            button.setOnClickListener(MapManagementActivityItem3DMapAdapterGetViewClosure2(this, mapFileItem))
            return view
        }
    }

}
