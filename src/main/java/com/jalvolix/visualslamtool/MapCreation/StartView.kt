/*
 * Runs a start screen with a start button and a help toggle that shows or hides an embedded
 * ReadyGuideView. The toggle's last state is saved in the "GuideView" shared preference, and
 * show() reads it back. onCreateView wires the buttons and finds the guide child fragment, so
 * show, hide and the click handlers need the view to exist first.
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

class StartView : Fragment() {

    private var readyGuideView: ReadyGuideView? = null

    /**
     * Bound in onCreateView and null before that, so changeHelpButtonState must not run before the
     * view is created.
     */
    var startButton: Button?=null
    var helpButton : Button? = null
    var helpLabel : TextView? =null

    /**
     * Set through protocolForView; each is null until then, and the ?.invoke() calls skip a null
     * one.
     */
    var startFunction: (() -> Unit)? = null;
    var helpFunction: (() -> Unit)? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.mapcreation_startview, null)

        startButton = view.findViewById(R.id.startButton)
        helpButton = view.findViewById(R.id.helpButton)
        helpLabel = view.findViewById(R.id.helpLabel)


        // Hides this screen and its guide before running the owner's start callback.
        startButton?.setOnClickListener {
            hide()
            startFunction?.invoke()
        }
        helpButton?.setOnClickListener {
            // The guide's visibility decides the toggle direction: a hidden guide is opened and
            // the flag is stored as false, and an open guide is closed and the flag is stored as
            // true, so the next show() repeats the user's last choice.
            if(readyGuideView!!.isHiddenView())
            {
                readyGuideView!!.show()
                changeHelpButtonState(true)
                val editor = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE).edit()
                editor.putBoolean("GuideView", false)
                // commit() writes synchronously, so the flag is stored before the handler returns.
                editor.commit()
            }
            else
            {
                val editor = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE).edit()
                editor.putBoolean("GuideView", true)
                editor.commit()

                readyGuideView!!.hide()
                changeHelpButtonState(false)
            }
        }


        // Looked up after the click listeners are set; this is fine because the listeners only
        // read readyGuideView when a click happens.
        readyGuideView = childFragmentManager.findFragmentById(R.id.ready_guide) as ReadyGuideView
        // Passes an empty close callback so the guide has one set before it can be hidden.
        readyGuideView!!.initView(context!!, "ready_320_640.mp4")
        readyGuideView!!.protocolForView { ->
        }
        return view;
    }

    fun showHelpGuide(){
        readyGuideView!!.show()
    }
    /**
     * Needs onCreateView to have run, since it dereferences view, context and readyGuideView with
     * !!.
     */
    fun show(){

        val view = view!!
        view.visibility = View.VISIBLE

        // "GuideView" is true once the user has closed the guide; otherwise it is shown again
        val prefs = context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        if(prefs.getBoolean("GuideView",false))
        {
            readyGuideView!!.hide()
            changeHelpButtonState(false)
        }
        else
        {
            changeHelpButtonState(true)
            showHelpGuide()
        }
    }

    fun hide(){

        val view = view!!
        view.visibility = View.INVISIBLE
        readyGuideView!!.hide()
    }

    /**
     * true gives an opaque blue label and a selected button; false gives white at alpha 153
     * (153/255 = 60% opacity) and an unselected button.
     */
    fun changeHelpButtonState(enableState:Boolean){

        if(enableState){
            helpButton!!.isSelected = true
            helpLabel!!.setTextColor(Color.argb(255,74,184,226))
        }
        else {
            helpButton!!.isSelected = false
            helpLabel!!.setTextColor(Color.argb(153,255,255,255))
        }
    }

    /**
     * Stores both callbacks; only startFunction is invoked in this class.
     */
    fun protocolForView(start: () -> Unit, help: () -> Unit){
        startFunction = start
        helpFunction = help
    }



}
