/*
 * Base fragment whose hide and show do nothing until a subclass overrides them.
 */
package com.jalvolix.visualslamtool.MapCreation

import android.support.v4.app.Fragment

open class SuperFragment : Fragment(){
    open fun hide(){

    }
    open fun show(){

    }

}
