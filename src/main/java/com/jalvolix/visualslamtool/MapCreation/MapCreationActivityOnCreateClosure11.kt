/*
 * An empty no-argument callback; calling it does nothing at all.
 */
package com.jalvolix.visualslamtool.MapCreation

object MapCreationActivityOnCreateClosure11 : () -> Unit {
    override fun invoke() {
    }
}
