/*
 * Fragment overlay with a text field for a map's new name. setFileName pre-fills the field, and
 * protocolForView stores the save callback. show, hide and setFileName dereference the view and
 * the field with !!, so onCreateView must have run first.
 */
package com.jalvolix.visualslamtool.MapManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.jalvolix.visualslamtool.MapCreation.SuperFragment
import com.jalvolix.visualslamtool.R

/**
 * Overlay that asks for a map's new name: Save hands the typed name to the save action and hides
 * the view, close only hides it.
 */
class MapManagerRenameView : SuperFragment() {
    var editText: EditText? = null
    var saveFunction: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mapmanager_rename_view, null)
        editText = view.findViewById(R.id.editText)
        view.findViewById<Button>(R.id.okButton).setOnClickListener {
            // The text goes out exactly as typed, so an empty or unchanged name reaches the
            // callback too. The overlay hides after the callback returns.
            saveFunction?.invoke(editText!!.text.toString())
            hide()
        }
        view.findViewById<Button>(R.id.closeButton).setOnClickListener { hide() }
        return view
    }

    override fun show() {
        view!!.visibility = View.VISIBLE
    }

    override fun hide() {
        view!!.visibility = View.INVISIBLE
    }

    fun setFileName(fileName: String) {
        editText!!.setText(fileName)
    }

    fun protocolForView(save: (String) -> Unit) {
        saveFunction = save
    }
}
