/*
 * A fragment that shows the current pin count, a save button and a help button that toggles a
 * video guide. The guide's state is stored in the "GuideView" preference, where true means the
 * user hid it. The first setPin after show records a baseline count, and the save button appears
 * only while later counts differ from it. onCreateView must run before the other methods, because
 * it sets the views they dereference with !!.
 */
package com.jalvolix.visualslamtool.MapManager

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jalvolix.visualslamtool.MapCreation.PinGuideView
import com.jalvolix.visualslamtool.R

class MapManagerEditPinView : Fragment() {
    var saveButton: Button? = null
    var helpButton : Button? = null
    var pinTextView : TextView? = null
    var helpLabel : TextView? = null
    private var pinGuideView : PinGuideView? = null
    /**
     * Set through protocolForView. Tapping save while it is still null throws.
     */
    var saveFunction : (() -> Unit)? = null
    var pinCount : Int = 0
    /**
     * A value of -1 means no baseline yet, and the next setPin stores its count here.
     */
    var firstPinCount : Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?   {

        val view = inflater.inflate(R.layout.mapmanager_pin_view, null)

        saveButton = view.findViewById(R.id.saveButton)
        helpButton = view.findViewById(R.id.helpButton)
        pinTextView = view.findViewById(R.id.pinTextView)
        helpLabel = view.findViewById(R.id.helpLabel)

        helpButton?.setOnClickListener {
            // Showing the guide stores false and hiding it stores true, so show() brings the guide
            // back in the state the user last chose.
            if(pinGuideView!!.isHiddenView()){
                pinGuideView!!.show()
                changeHelpButtonState(true)
                context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                    .edit().putBoolean("GuideView", false).commit()
            }
            else{
                context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                    .edit().putBoolean("GuideView", true).commit()
                pinGuideView!!.hide()
                changeHelpButtonState(false)
            }
        }

        saveButton?.setOnClickListener {
            saveFunction!!.invoke()
        }

        // Save starts hidden and appears only when setPin sees a count that differs from the
        // baseline.
        saveButton!!.visibility = View.INVISIBLE

        //setup guideView
        pinGuideView = childFragmentManager.findFragmentById(R.id.pin_guide) as PinGuideView
        pinGuideView!!.initView(context!!, "pin_320_640.mp4")
        pinGuideView!!.protocolForView({
        })
        return view
    }

    fun show(){
        changeHelpButtonState(true)
        view!!.visibility = View.VISIBLE
        // The default is false, so on first use the guide is shown.
        val guideViewState = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE).getBoolean("GuideView", false)
        if(!guideViewState){
            pinGuideView!!.show()
            changeHelpButtonState(true)
        }else{
            pinGuideView!!.hide()
            changeHelpButtonState(false)
        }
    }

    fun hide(){
        view!!.visibility = View.INVISIBLE
        pinGuideView!!.hide()
        // Resetting to -1 makes the next setPin record a fresh baseline count, with nothing
        // changed against it yet.
        firstPinCount = -1
        hideSaveButton()
    }

    /**
     * Unlike hide, this also zeroes pinCount and leaves the fragment visible.
     */
    fun clearPinCount() {
        firstPinCount = -1
        pinCount = 0
        saveButton!!.visibility = View.INVISIBLE
    }

    fun changeHelpButtonState(enableState: Boolean){
        if(enableState){
            helpButton!!.isSelected = true
            helpLabel!!.setTextColor(Color.argb(255, 74, 184, 226))
        }else{
            helpButton!!.isSelected = false
            helpLabel!!.setTextColor(Color.argb(153, 255, 255, 255))
        }
    }
    fun protocolForView(save : () -> Unit){
        this.saveFunction = save
    }

    fun showSaveButton() {
        saveButton!!.visibility = View.VISIBLE
    }

    fun hideSaveButton() {
        saveButton!!.visibility = View.INVISIBLE
    }

    /**
     * For example, a baseline of 3 and a count of 5 gives true. Right after clearPinCount, -1
     * against 0 also gives true.
     */
    fun isChangedPin() : Boolean {
        return firstPinCount!= pinCount
    }

    /**
     * Trace: setPin(3) stores 3 as the baseline, setPin(4) shows save, and setPin(3) hides it
     * again. The label always shows the latest count.
     */
    fun setPin(pinNumber : Int) {
        if(firstPinCount == -1) {
            firstPinCount = pinNumber
        } else if(pinNumber != firstPinCount){
            showSaveButton()
        } else {
            hideSaveButton()
        }
        pinCount = pinNumber
        pinTextView!!.text = "Total pins:" + pinCount
    }
}
