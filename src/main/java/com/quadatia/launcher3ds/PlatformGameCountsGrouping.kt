/*
 * Adapts an item collection to Kotlin's lazy Grouping keyed by effective platform, so each
 * aggregation such as eachCount iterates the source again.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

// Groups the given items by their effective platform.
class PlatformGameCountsGrouping(private val source: Iterable<GridSlotItem>) : Grouping<GridSlotItem, Any?> {

    override fun sourceIterator(): Iterator<GridSlotItem> {
        return source.iterator()
    }

    override fun keyOf(element: GridSlotItem): Any? {
        return element.effectivePlatform
    }
}
