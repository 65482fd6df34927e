/*
 * Turns each grid item into a comparable key for ordering by title.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem
import java.util.Locale

// Sort key: the item's title, case-insensitive.
internal object CandidateGameTitleKey : (GridSlotItem) -> Comparable<*>? {

    override fun invoke(it: GridSlotItem): Comparable<*>? {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return it.title.lowercase(Locale.ROOT)
    }
}
