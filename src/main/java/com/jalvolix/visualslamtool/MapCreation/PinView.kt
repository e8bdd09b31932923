/*
 * A pin-placement panel that shows the running pin total, forwards the next button to a registered
 * callback, and lets the help button toggle an embedded PinGuideView child fragment. Whether the
 * guide is shown is kept in the private preferences file "GuideView" under the key "GuideView":
 * true once the user closes the guide, false once they reopen it. show() reads that value to
 * decide. onCreateView must have run before show, hide, setPin or changeHelpButtonState, since
 * they dereference views with !!.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jalvolix.visualslamtool.R

class PinView: Fragment(){

    var nextButton : Button? = null
    var helpButton : Button? = null

    var helpLabel : TextView? = null
    var pinTextView : TextView? = null
    var pinCount : Int = 0

    /**
     * Stays null until protocolForView is called, so next clicks before that do nothing.
     */
    var nextFunction : (() -> Unit)? = null

    private var pinGuideView : PinGuideView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_pin_view, null)

        nextButton = view.findViewById<Button>(R.id.saveButton)
        helpButton = view.findViewById<Button>(R.id.helpButton)
        pinTextView = view.findViewById<TextView>(R.id.pinTextView)
        helpLabel = view.findViewById<TextView>(R.id.helpLabel)

        nextButton?.setOnClickListener {
            nextFunction?.invoke()
        }

        // The guide's current visibility decides the branch, and the stored flag is written so a
        // later show() restores the same choice.
        helpButton?.setOnClickListener {
            if (pinGuideView!!.isHiddenView()) {
                pinGuideView!!.show()
                changeHelpButtonState(true)

                // Storing false makes the next show() display the guide again.
                val sharedPreference = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)

                var editor = sharedPreference.edit()
                editor.putBoolean("GuideView", false)
                editor.commit()
            } else {

                // Storing true makes the next show() keep the guide hidden.
                val sharedPreference = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)

                var editor = sharedPreference.edit()
                editor.putBoolean("GuideView", true)
                editor.commit()

                pinGuideView!!.hide()

                changeHelpButtonState(false)
            }
        }

        val fm = childFragmentManager
        // The cast throws if the pin_guide slot holds no PinGuideView, because the target type is
        // non-null.
        this.pinGuideView = fm.findFragmentById(R.id.pin_guide) as PinGuideView

        pinGuideView!!.initView(context!!, "pin_320_640.mp4")
        pinGuideView!!.protocolForView(){

        }
        return view
    }

    fun show() {
        changeHelpButtonState(true)

        view!!.visibility = View.VISIBLE

        // The default is false, so on first use, with nothing stored, the guide is shown.
        var sharedPref = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        var isShowGuideView = sharedPref.getBoolean("GuideView", false)

        if (isShowGuideView == false) {
            pinGuideView!!.show()
            changeHelpButtonState(true)
        } else {
            pinGuideView!!.hide()

            changeHelpButtonState(false)
        }
    }
    fun hide() {
        view!!.visibility = View.INVISIBLE

        pinGuideView!!.hide()
    }

    /**
     * Selected with opaque blue label text when enabled, and unselected with translucent white
     * text (alpha 153 of 255) when disabled.
     */
    fun changeHelpButtonState(enableState : Boolean) {

        if (enableState) {
            helpButton!!.isSelected = true
            helpLabel!!.setTextColor(Color.argb(255,74,184, 226))
        } else {
            helpButton!!.isSelected = false
            helpLabel!!. setTextColor(Color.argb(153,255,255,255))
        }

    }

    fun protocolForView(next : () -> Unit) {
        nextFunction = next
    }

    /**
     * For example, setPin(3) shows "Total pins:3", with no space after the colon.
     */
    fun setPin(pinNumber : Int) {
        pinCount = pinNumber
        pinTextView!!.text = "Total pins:" + pinCount
    }

}
