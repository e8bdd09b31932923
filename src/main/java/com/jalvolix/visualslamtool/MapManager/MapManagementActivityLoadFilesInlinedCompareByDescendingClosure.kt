/*
 * Orders map items by date, newest first, by comparing b's date with a's.
 */
package com.jalvolix.visualslamtool.MapManager

import kotlin.comparisons.compareValues

class MapManagementActivityLoadFilesInlinedCompareByDescendingClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues((b as Item_3Dmap).date, (a as Item_3Dmap).date)

}
