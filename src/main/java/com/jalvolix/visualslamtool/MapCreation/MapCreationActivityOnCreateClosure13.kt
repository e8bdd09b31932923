/*
 * An empty no-argument callback whose invoke performs no work whatsoever.
 */
package com.jalvolix.visualslamtool.MapCreation

object MapCreationActivityOnCreateClosure13 : () -> Unit {
    override fun invoke() {
    }

}
