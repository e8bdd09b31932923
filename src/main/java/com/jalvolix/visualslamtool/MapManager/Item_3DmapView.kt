/*
 * A compound list-item view for a stored 3D map, showing title, date, size, a preview image, a
 * check mark and a "more" button. Both constructors inflate the item layout into this view and
 * bind its children before any setter is used. The owner fills the view through the setters and
 * keeps the matching Item_3Dmap in item.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Context
import android.graphics.BitmapFactory
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.jalvolix.visualslamtool.R
import java.io.File

class Item_3DmapView : ConstraintLayout {

    internal var item: Item_3Dmap? = null
    internal var textTitle: TextView? = null
    internal var textDate: TextView? = null
    internal var textSize : TextView? = null
    internal var imagePreview: ImageView? = null
    internal var itemCheck: ImageView? = null
    internal var moreButton: Button? = null
    private lateinit var itemButton: Button
    private var item_layout : ConstraintLayout? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    /**
     * Inflating with attachToRoot true makes this layout the parent, so the following findViewById
     * calls search the inflated children. The setters that use !! rely on these lookups having
     * found the views.
     */
    fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_3dmap, this, true)

        textTitle = findViewById(R.id.filename)
        textDate = findViewById(R.id.date)
        textSize = findViewById(R.id.size)
        imagePreview = findViewById(R.id.imageView)
        itemCheck = findViewById(R.id.btn_Item_Check)
        moreButton= findViewById(R.id.moreButton)
        itemButton=findViewById(R.id.itemButton)
        item_layout = findViewById(R.id.item_layout)
    }

    fun setTitle(title: String) {
        textTitle!!.text = title
    }

    fun setItem(item: Item_3Dmap) {
        this.item = item
    }

    /**
     * Passing true turns the more button off and dims every part to 0.6 alpha. Passing false
     * brings everything back to full opacity and turns the button on.
     */
    fun setEnable(enable: Boolean) {

        if(!enable) {
            moreButton?.alpha = 1f
            textTitle?.alpha = 1f
            textDate?.alpha = 1f
            textSize?.alpha = 1f
            imagePreview?.alpha = 1f
            item_layout?.alpha = 1f
            moreButton?.isEnabled = true
        } else {
            moreButton?.isEnabled = false
            moreButton?.alpha = 0.6f
            textTitle?.alpha = 0.6f
            textDate?.alpha = 0.6f
            textSize?.alpha = 0.6f
            imagePreview?.alpha = 0.6f
            item_layout?.alpha = 0.6f
        }
    }

    fun setDate(date: String) {
        textDate!!.text = "Date: " + date
    }

    fun setSize(size:String){
        textSize!!.text = "Size: " + size
    }

    /**
     * Falls back to the bundled dummyimage when the path is null or no file exists there. An
     * existing file is decoded at full size.
     */
    fun setImage(filepath: String?) {
        if(filepath != null)
        {
            val f = File(filepath)
            if(f.exists())
            {
                val bitmap = BitmapFactory.decodeFile(f.absolutePath)
                imagePreview!!.setImageBitmap(bitmap)
                return
            }
        }
        imagePreview!!.setImageResource(R.drawable.dummyimage)
    }

    /**
     * check is used directly as a View visibility constant such as View.VISIBLE or View.GONE, not
     * as a boolean.
     */
    fun setItemCheck(check:Int){
        itemCheck!!.visibility=check
    }

}
