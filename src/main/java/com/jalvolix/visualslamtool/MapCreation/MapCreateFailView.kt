/*
 * Shows a map-creation failure panel. Its restart button hides the panel and then runs the
 * callback stored by protocolForView, while show and hide only toggle the root view's visibility.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.jalvolix.visualslamtool.R

class MapCreateFailView: SuperFragment() {
    var restartButton: Button? = null

    var restartFunction: (()->Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapcreation_map_fail_view, null)
        restartButton = view.findViewById(R.id.restartButton)
        restartButton?.setOnClickListener {
            // Hiding first lets the restart callback show this panel again. If no callback is set,
            // the tap only hides it.
            hide()
            this.restartFunction?.invoke()
        }

        return view;
    }

    override fun show() {
        view!!.visibility = View.VISIBLE
    }

    override fun hide() {
        view!!.visibility = View.INVISIBLE
    }

    fun protocolForView(restart: (()->Unit)) {
        this.restartFunction = restart
    }
}
