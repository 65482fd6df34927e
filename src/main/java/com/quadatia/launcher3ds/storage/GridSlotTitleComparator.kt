/*
 * Orders grid slots alphabetically by title, ignoring case.
 */
package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.GridSlotItem

/**
 * Ordena alfabéticamente ignorando mayúsculas/minúsculas
 */
class GridSlotTitleComparator : Comparator<GridSlotItem> {
    /**
     * Lowercasing both titles makes "Apple" and "apple" compare as equal, returning 0.
     */
    override fun compare(a: GridSlotItem, b: GridSlotItem) = compareValues(a.title.lowercase(), b.title.lowercase())
}
