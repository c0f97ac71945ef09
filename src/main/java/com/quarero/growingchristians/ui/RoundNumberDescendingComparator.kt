/*
 * Sorts RoundEntity values by their number, highest first.
 */
package com.quarero.growingchristians.ui

import com.quarero.growingchristians.RoundEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class RoundNumberDescendingComparator : Comparator<RoundEntity> {
    /**
     * Swapping the arguments reverses the order, so rounds numbered 3 and 5 sort as 5, 3.
     */
    override fun compare(a: RoundEntity, b: RoundEntity) = compareValues(b.number, a.number)
}
