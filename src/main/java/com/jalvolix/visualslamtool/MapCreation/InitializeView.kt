/*
 * Map-creation start screen whose help button toggles an embedded guide video and saves the choice
 * in the "GuideView" shared preference. onCreateView finds the InitializeGuideView child fragment,
 * loads it with a video file and gives it an empty close callback. show reads the preference:
 * false or missing opens the guide, true hides it. changeHelpButtonState keeps the button's
 * selected state and label colour in step.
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

class InitializeView: Fragment() {
    var startFunction: (()->Unit)? = null
    var helpFunction: (()->Unit)? = null

    var helpButton: Button? = null
    var helpLabel: TextView? = null
    private var initialGuideView: InitializeGuideView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_initialize_view, null)
        helpButton = view.findViewById(R.id.helpButton)
        helpLabel = view.findViewById(R.id.helpLabel)
        helpButton?.setOnClickListener {
            // "GuideView" is stored as true while the user has the guide closed
            if (initialGuideView!!.isHiddenView()) {
                initialGuideView!!.show()
                changeHelpButtonState(true)

                // commit writes synchronously, and false here makes the next show() open the guide
                // again.
                val editor = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE).edit()
                editor.putBoolean("GuideView",false)
                editor.commit()
            } else {
                val editor = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE).edit()
                editor.putBoolean("GuideView",true)
                editor.commit()
                // The preference is saved before hide, which also runs the empty close callback
                // registered below.
                initialGuideView!!.hide()
                changeHelpButtonState(false)
            }
        }
        // Runs before any click can reach the listener above, so initialGuideView is set when the
        // listener reads it. The cast throws if the fragment at R.id.initialize_guide is missing
        // or of another type.
        initialGuideView = childFragmentManager.findFragmentById(R.id.initialize_guide) as InitializeGuideView
        initialGuideView!!.initView(context!!,"initializing_320_640.mp4")
        initialGuideView!!.protocolForView( close = {
        } )

        return view;
    }

    fun showHelpGuide() {
        initialGuideView!!.show()
    }
    fun show() {
        view!!.visibility = View.VISIBLE
        val storage = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        // The false default means a first run with nothing saved shows the guide.
        var isGuideOn = storage.getBoolean("GuideView", false)

        if (!isGuideOn) {
            showHelpGuide()
            changeHelpButtonState(true)
        }
        else {
            initialGuideView!!.hide()
            changeHelpButtonState(false)
        }
    }

    fun hide() {
        view!!.visibility = View.INVISIBLE
        initialGuideView!!.hide()
    }

    fun changeHelpButtonState(enableState: Boolean) {
        if (enableState) {
            helpButton!!.isSelected = true
            // Selected gives an opaque light-blue label, and unselected gives white at alpha 153
            // of 255, about 60 percent.
            helpLabel!!.setTextColor(Color.argb(255, 74, 184, 226))
        } else {
            helpButton!!.isSelected = false
            helpLabel!!.setTextColor(Color.argb(153, 255, 255, 255))
        }
    }
}
