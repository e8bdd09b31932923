/*
 * Runs the mapping screen: a next button, a position/size mode switch and a help toggle over an
 * embedded MappingGuideView child fragment. The owner registers callbacks through protocolForView,
 * and the listeners and show() invoke them. show() and hide() need onCreateView to have bound the
 * views, since every view field is dereferenced with !!. The "GuideView" preference is written by
 * the help button and read by show(), so closing the guide persists.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jalvolix.visualslamtool.R

class MappingView : Fragment() {

    var nextButton: Button? = null
    var sizeButton: Button? = null
    var positionButton: Button? = null
    var helpButton: Button? = null
    /**
     * Null until protocolForView runs; the ?.invoke() calls turn earlier clicks into no-ops.
     */
    var nextFunction: (() -> Unit)? = null
    var sizeFunction: (() -> Unit)? = null
    var positionFunction: (() -> Unit)? = null
    private var mappingGuideView: MappingGuideView? = null
    var sizeTextView: TextView? = null
    var positionTextView: TextView? = null
    var helpLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.mapcreation_mapping_view, null)


        nextButton = view.findViewById(R.id.saveButton)
        nextButton?.setOnClickListener() {
            nextFunction?.invoke()
        }

        positionButton = view.findViewById(R.id.positionbutton)
        // Position and size behave as exclusive tabs: picking one deselects and dims the other,
        // and clicking the selected one does nothing, so callbacks fire only on a mode change.
        // These listeners use views assigned further down, which works because clicks arrive only
        // after onCreateView returns.
        positionButton?.setOnClickListener() {
            if (!positionButton!!.isSelected) {
                sizeButton!!.isSelected = false
                sizeTextView!!.setTextColor(Color.parseColor("#99FFFFFF"))
                positionButton!!.isSelected = true
                positionTextView!!.setTextColor(Color.parseColor("#4ab8e2"))
                positionFunction?.invoke()
            }
        }

        sizeButton = view.findViewById(R.id.sizebutton)
        sizeButton?.setOnClickListener() {
            if (!sizeButton!!.isSelected) {
                positionButton!!.isSelected = false
                positionTextView!!.setTextColor(Color.parseColor("#99FFFFFF"))
                sizeButton!!.isSelected = true
                sizeTextView!!.setTextColor(Color.parseColor("#4ab8e2"))
                sizeFunction?.invoke()
            }
        }

        // The "GuideView" preference is true while the user has the guide closed.
        helpButton = view.findViewById(R.id.helpButton)
        helpButton?.setOnClickListener() {
            // Each press flips the guide and stores the new state; commit() writes synchronously,
            // so a following show() reads the updated value.
            if (mappingGuideView!!.isHiddenView()) {

                mappingGuideView!!.show()
                changeHelpButtonState(true)
                var sharedPreferences: SharedPreferences = this.context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                var editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("GuideView", false)
                editor.commit()

            } else {

                var sharedPreferences: SharedPreferences = this.context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
                var editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("GuideView", true)
                editor.commit()

                mappingGuideView!!.hide()
                changeHelpButtonState(false)

            }
        }
        helpLabel = view.findViewById(R.id.helpLabel)
        sizeTextView = view.findViewById(R.id.sizeTextView)
        positionTextView = view.findViewById(R.id.positionTextview)


        // The cast throws if the mapping_guide fragment is missing or not a MappingGuideView.
        mappingGuideView = childFragmentManager.findFragmentById(R.id.mapping_guide) as MappingGuideView
        mappingGuideView!!.initView(this.context!!, "mapping_320_640.mp4")
        mappingGuideView!!.protocolForView() {

        }

        return view
    }




    /**
     * Every call resets to position mode, invoking positionFunction again even if position was
     * already selected.
     */
    fun show() {

        view!!.visibility = View.VISIBLE

        sizeButton!!.isSelected = false
        sizeTextView!!.setTextColor(Color.parseColor("#99FFFFFF"))

        positionButton!!.isSelected = true
        positionTextView!!.setTextColor(Color.parseColor("#4ab8e2"))

        positionFunction?.invoke()

        var guideview: Boolean = false

        var sharedPreferences: SharedPreferences = this.context!!.getSharedPreferences("GuideView", Context.MODE_PRIVATE)
        // The default false applies when the key was never written, so on first use the guide
        // appears; once the help button stores true, later calls keep it hidden.
        guideview = sharedPreferences.getBoolean("GuideView", guideview)

        if (guideview == false) {

            // Guide not closed by the user: show it and highlight the help button.
            mappingGuideView!!.show()
            changeHelpButtonState(true)

        } else {

            // Guide closed by the user: keep it hidden and only reset the help button.
            mappingGuideView!!.hide()
            changeHelpButtonState(false)

        }

    }

    /**
     * The guide is hidden but the preference is untouched, so the next show() restores the user's
     * choice.
     */
    fun hide() {

        view!!.visibility = View.INVISIBLE
        mappingGuideView!!.hide()

    }

    /**
     * 255,74,184,226 equals the tabs' #4ab8e2 and 153,255,255,255 equals #99FFFFFF, keeping help
     * and tab labels consistent.
     */
    fun changeHelpButtonState(enableState: Boolean) {

        if (enableState) {

            helpButton!!.isSelected = true
            helpLabel!!.setTextColor(Color.argb(255, 74, 184, 226))

        } else {

            helpButton!!.isSelected = false
            helpLabel!!.setTextColor(Color.argb(153, 255, 255, 255))

        }

    }

    fun protocolForView(next: () -> Unit, size: () -> Unit, position: () -> Unit) {

        nextFunction = next
        sizeFunction = size
        positionFunction = position


    }
}
