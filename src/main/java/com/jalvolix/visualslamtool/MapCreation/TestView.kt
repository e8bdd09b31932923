/*
 * A fragment panel holding a save button, a help button that toggles a child guide video fragment,
 * and a pin counter label. The host supplies the save action through protocolForView and pushes
 * pin totals through setPin. The help button and show() share the "GuideView" shared-preferences
 * flag, so a guide closed by the user stays closed the next time the panel is shown. The views and
 * the guide fragment are only bound in onCreateView, so show(), hide() and changeHelpButtonState
 * need the view to exist first.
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

class TestView : Fragment()  {

    var saveButton : Button? = null
    var helpButton : Button? = null
    var helpLabel : TextView? = null
    var pinTextView : TextView? = null
    /**
     * Host-supplied save action; if it has not been set, the save button does nothing.
     */
    var saveFunction : (() -> Unit)? = null
    /**
     * Only updated by setPin once the view exists, so it holds the last total that was actually
     * displayed.
     */
    var pinCount = 0
    private var testGuideView : TestGuideView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_test_view, null)

        this.saveButton = view.findViewById<Button>(R.id.saveButton)
        this.helpButton = view.findViewById<Button>(R.id.helpButton)
        this.pinTextView = view.findViewById<TextView>(R.id.pinTextView)
        this.helpLabel = view.findViewById<TextView>(R.id.helpLabel)

        saveButton?.setOnClickListener {
            saveFunction?.let {
                it()
            }
        }

        // The "GuideView" preference is true when the user has closed the guide
        helpButton?.setOnClickListener {
            // testGuideView is assigned further down in onCreateView, but this runs only on a
            // click, which comes after onCreateView has returned.
            if (testGuideView!!.isHiddenView()) {
                testGuideView!!.show()
                changeHelpButtonState(true)

                // commit() writes synchronously, so the flag is stored before show() can read it
                // again.
                val settings = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putBoolean("GuideView", false)
                editor.commit()
            } else {
                val settings = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putBoolean("GuideView", true)
                editor.commit()
                testGuideView!!.hide()
                changeHelpButtonState(false)
            }
        }

        // The guide is a child fragment declared in this layout, so it can only be found through
        // childFragmentManager after inflation.
        testGuideView = childFragmentManager.findFragmentById(R.id.test_guide) as TestGuideView
        testGuideView!!.initView(context!!, "test_320_640.mp4")
        testGuideView!!.protocolForView(fun() {

        })

        return view
    }

    /**
     * Makes the panel visible and restores the guide from the stored flag. With no stored value
     * the default is false, so the guide opens on first use.
     */
    fun show() {
        changeHelpButtonState(true)
        view!!.visibility = View.VISIBLE


        val settings = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        val isHidden = settings.getBoolean("GuideView", false)

        if (!isHidden) {
            testGuideView!!.show()
            changeHelpButtonState(true)
        } else {
            testGuideView!!.hide()
            changeHelpButtonState(false)
        }
    }

    /**
     * Hides the guide together with the panel, without changing the stored flag.
     */
    fun hide() {
        view!!.visibility = View.INVISIBLE
        testGuideView!!.hide()
    }

    /**
     * Selected plus opaque blue marks the guide as open. Otherwise the label uses white at alpha
     * 153 of 255, about 60% opacity.
     */
    fun changeHelpButtonState(enableState : Boolean)
    {
        if(enableState)
        {
            helpButton!!.isSelected = true
            helpLabel!!.setTextColor(Color.argb(255, 74, 184, 226))
        }
        else
        {
            helpButton!!.isSelected = false
            helpLabel!!.setTextColor(Color.argb(153, 255, 255, 255))
        }
    }

    fun protocolForView(save : () -> Unit)
    {
        saveFunction = save
    }

    /**
     * If called before onCreateView, nothing happens and pinCount is left unchanged. For example,
     * setPin(3) shows "Total pins:3".
     */
    fun setPin(pinNumber : Int)
    {
        pinTextView?.let {
            pinCount = pinNumber
            pinTextView!!.setText("Total pins:" + pinCount)
        }
    }
}
