/*
 * An empty no-argument callback with a body that does nothing.
 */
package com.jalvolix.visualslamtool.MapCreation

object MapCreationActivityOnCreateClosure19 : () -> Unit {
    override fun invoke() {
    }
}
