/*
 * Adds a tie-breaker to another comparator. Only when that comparator returns zero are the items
 * ordered by date, newest first.
 */
package com.jalvolix.visualslamtool.MapManager

import kotlin.comparisons.compareValues

class MapManagementActivityLoadFilesInlinedThenByDescendingClosure<T> (private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare == 0) compareValues((b as Item_3Dmap).date, (a as Item_3Dmap).date) else previousCompare
    }

}
