/*
 * A fragment that lets the user rename a saved map, moving its .3dmap file and its matching .png
 * image to new names in the same folder. The host calls setFile with the current name and paths,
 * and protocolForView with callbacks. OK renames the files, calls the modify callback with the new
 * name and hides the view. Close only hides the view and calls the close callback. Input is capped
 * at 20 characters, and a counter shows how many are used.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.jalvolix.visualslamtool.R

import java.io.File

class MapCreationRenameView : SuperFragment() {
    /**
     * Name shown when the view opens; OK skips all renaming while the text still equals it.
     */
    internal var fileName = ""
    internal var filePath = ""
    internal var imageFilePath = ""
    var modifyFunction: ((String) -> Unit)? = null
    var editText: EditText? = null
    var okButton: Button? = null
    var closeButton: Button? = null
    var countTextView: TextView? = null
    var closeFunction: (()->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.mapcreation_rename_view, null)
        okButton = view.findViewById(R.id.okButton)
        closeButton = view.findViewById(R.id.closeButton)
        editText = view.findViewById(R.id.editText)
        countTextView = view.findViewById(R.id.countTextView)

        // Caps typed and pasted text at 20 characters; the watcher below also trims and counts
        // against 20.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(20)
        editText?.let { it.filters = filterArray }
        okButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(editText!!.windowToken, 0)
                // Unchanged text skips all file work but still reports the name and hides the
                // view.
                if (editText?.text.toString() != fileName) {
                    val changedName = editText!!.text
                    // New names stay in the map's folder: for example, /maps/old.3dmap with the
                    // text room gives /maps/room.3dmap and /maps/room.png.
                    val folderName = File(filePath).parentFile.path
                    val newFilePath = "$folderName/$changedName.3dmap"
                    val newImageFilePath = "$folderName/$changedName.png"

                    val f = File(newFilePath)
                    val p = File(newImageFilePath)

                    // If either target name is taken, OK does nothing more: the view stays open
                    // and modifyFunction is not called.
                    if (f.exists() || p.exists()) {
                        return
                    }

                    // The map is renamed before the image; if the map's rename fails (e.g. a name
                    // with "/"), the view stays open like for a taken name. If only the second
                    // rename fails, the pair ends up with different names.
                    if (!changeFileName(filePath, newFilePath, true)) {
                        return
                    }
                    changeFileName(imageFilePath, newImageFilePath, true)
                }

                // Reports only the edited text, not a path, to the host.
                modifyFunction?.let { it(editText?.text.toString())}
                hide()
            }
        })
        closeButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(editText!!.windowToken, 0)
                hide()
                closeFunction?.let { it() }
            }
        })

        editText?.let {
            it.addTextChangedListener(object :TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // Runs with the old text; if that holds more than 20 characters, for example
                    // 21, the last one is dropped so 20 remain.
                    if (s.count() > 20) {
                        editText?.let { it.setText(s.dropLast(1)) }
                    }
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    countTextView?.let {
                        // Shows the current length against the cap, so 7 typed characters give
                        // 7/20.
                        val s = "" + editText?.text?.length + "/20"
                        it.setText(s)
                    }
                }
                override fun afterTextChanged(s: Editable) {

                }
            })
        }

        return view
    }

    /**
     * Uses INVISIBLE, so the view keeps its layout space; view!! needs onCreateView to have run.
     */
    override fun show() {
        this.view!!.setVisibility(View.VISIBLE)
    }

    override fun hide() {
        this.view!!.setVisibility(View.INVISIBLE)
    }

    /**
     * Before onCreateView, editText is null, so the name does not reach the field then, though
     * fileName and the paths are still stored.
     */
    fun setFile(fileName: String, filePath: String, imageFilePath: String) {
        this.fileName = fileName
        editText?.let {it.setText(this.fileName)}
        this.filePath = filePath
        this.imageFilePath = imageFilePath
    }

    /**
     * Both callbacks replace any set earlier; modify gets the new name, and close runs after the
     * view hides.
     */
    fun protocolForView(modify: ((String) -> Unit), close: () -> Unit) {
        modifyFunction = modify
        closeFunction = close
    }

    /**
     * Moves the file when isDelete is true and copies it otherwise, deleting any existing target
     * first; null paths do nothing. Returns whether the file now stands at renamePath.
     */
    fun changeFileName(originalPath: String?, renamePath: String?, isDelete: Boolean): Boolean {
        if (originalPath == null || renamePath == null) {
            return false
        }
        var file = File(originalPath)
        val newFile = File(renamePath)
        // An existing target is deleted first, so neither renameTo nor copyTo runs into it.
        if (newFile.exists()) {
            newFile.delete()
        }
        if (isDelete) {
            return file.renameTo(newFile)
        } else {
            // copyTo throws on failure rather than returning false, so reaching the return means
            // the copy was made.
            file.copyTo(newFile)
            return true
        }
    }

}
