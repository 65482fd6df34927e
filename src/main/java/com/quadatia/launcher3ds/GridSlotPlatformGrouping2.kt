/*
 * Behaves like GridSlotPlatformGrouping: a lazy Grouping source for aggregating grid slots per
 * platform.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

import kotlin.collections.Grouping

// Groups grid slots by their effective platform.
class GridSlotPlatformGrouping2(private val source: Iterable<GridSlotItem>) : Grouping<GridSlotItem, Any?> {
    /**
     * Every aggregation call starts a new pass over source.
     */
    override fun sourceIterator(): Iterator<GridSlotItem> = source.iterator()
    override fun keyOf(element: GridSlotItem): Any? = element.effectivePlatform
}
