/*
 * Lets Grouping operations such as eachCount or fold run over grid slots without building a map
 * first.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

import kotlin.collections.Grouping

// Groups grid slots by their effective platform.
class GridSlotPlatformGrouping(private val source: Iterable<GridSlotItem>) : Grouping<GridSlotItem, Any?> {
    override fun sourceIterator(): Iterator<GridSlotItem> = source.iterator()
    /**
     * Slots whose platforms are equal share one group.
     */
    override fun keyOf(element: GridSlotItem): Any? = element.effectivePlatform
}
