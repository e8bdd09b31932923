/*
 * Fragment overlay whose buttons run whatever lambdas were last stored. A tap before
 * protocolForView does nothing, because each click goes through ?.invoke. show, hide and setTitle
 * use view!! and titleTextView!!, so onCreateView must have run before any of them, or they throw.
 * Showing and hiding only switch visibility between VISIBLE and INVISIBLE, so the hidden overlay
 * keeps its layout space.
 */
package com.jalvolix.visualslamtool.MapManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jalvolix.visualslamtool.MapCreation.SuperFragment
import com.jalvolix.visualslamtool.R

/**
 * Overlay for one map of the grid: its title and Share, Rename and Delete buttons, each running
 * the action that protocolForView gave it.
 */
class MapManagerMoreView : SuperFragment() {
    var titleTextView: TextView? = null

    var shareFunction: (() -> Unit)? = null
    var renameFunction: (() -> Unit)? = null
    var deleteFunction: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the inflater drops the layout params of the layout root.
        val view = inflater.inflate(R.layout.mapmanager_more_view, null)
        titleTextView = view.findViewById(R.id.moreTitleTextView)
        view.findViewById<Button>(R.id.moreShareButton).setOnClickListener { shareFunction?.invoke() }
        view.findViewById<Button>(R.id.moreRenameButton).setOnClickListener { renameFunction?.invoke() }
        view.findViewById<Button>(R.id.moreDeleteButton).setOnClickListener { deleteFunction?.invoke() }
        return view
    }

    override fun show() {
        view!!.visibility = View.VISIBLE
    }

    override fun hide() {
        view!!.visibility = View.INVISIBLE
    }

    fun setTitle(title: String) {
        titleTextView!!.text = title
    }

    /**
     * A later call replaces all three actions at once.
     */
    fun protocolForView(share: () -> Unit, rename: () -> Unit, delete: () -> Unit) {
        shareFunction = share
        renameFunction = rename
        deleteFunction = delete
    }
}
