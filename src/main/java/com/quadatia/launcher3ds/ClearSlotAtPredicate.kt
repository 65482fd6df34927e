/*
 * Tests whether a grid item has the same id as the captured item.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

internal class ClearSlotAtPredicate(private val item: GridSlotItem) : (GridSlotItem) -> Boolean {

    override fun invoke(it: GridSlotItem): Boolean {
        return it.id == item.id
    }
}
