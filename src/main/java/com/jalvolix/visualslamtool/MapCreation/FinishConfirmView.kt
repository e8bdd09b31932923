/*
 * Shows a yes/no confirmation panel. Each button hides the panel and then runs the callback stored
 * by protocolForView. The callbacks must be set before a tap; otherwise the tap only hides the
 * panel.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.jalvolix.visualslamtool.R

class FinishConfirmView: SuperFragment() {
    var yesButton: Button? = null
    var noButton: Button? = null

    var yesFunction: (()->Unit)? = null
    var noFunction: (()->Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_finish_confirm_view, null)
        yesButton = view.findViewById(R.id.yesButton)
        noButton = view.findViewById(R.id.noButton)
        yesButton?.setOnClickListener {
            // Hiding runs before the callback, so a callback that calls show() leaves the panel
            // visible.
            hide()
            this.yesFunction?.invoke()
        }
        noButton?.setOnClickListener {
            hide()
            this.noFunction?.invoke()
        }

        return view;
    }

    override fun show() {
        // view is null before onCreateView and after the view is destroyed, so show and hide throw
        // then.
        view!!.visibility = View.VISIBLE
    }

    override fun hide() {
        view!!.visibility = View.INVISIBLE
    }

    fun protocolForView(yes: (()->Unit), no: (()->Unit)) {
        this.yesFunction = yes
        this.noFunction = no
    }
}
