/*
 * A yes/no confirmation fragment. Each button first hides the view and then invokes the callback
 * registered through protocolForView, and an unset callback is skipped. show and hide only switch
 * the root view's visibility, so they need onCreateView to have run.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.jalvolix.visualslamtool.R

class RestratConfirmStartView : SuperFragment() {

    var yesButton : Button? = null
    var noButton : Button? = null

    var yesFunction: (() -> Unit)? = null
    var noFunction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_restartview, null)


        yesButton = view.findViewById<Button>(R.id.yesButton)
        noButton = view.findViewById<Button>(R.id.noButton)


        // hide() runs before the callback, so the callback may call show() again and leave the
        // dialog visible.
        yesButton?.setOnClickListener {
            hide()
            yesFunction?.invoke()
        }

        noButton?.setOnClickListener {
            hide()
            noFunction?.invoke()
        }

        return view
    }


    override fun hide() {
        view!!.visibility = View.INVISIBLE
    }

    override fun show() {
        view!!.visibility = View.VISIBLE
    }

    fun protocolForView(yes : () -> Unit, no : () -> Unit) {
        yesFunction = yes
        noFunction = no
    }

}
