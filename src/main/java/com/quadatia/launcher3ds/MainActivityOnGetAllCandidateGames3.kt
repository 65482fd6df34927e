package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem
import java.util.Locale
import kotlin.jvm.internal.Lambda

// Sort key: the item's title, case-insensitive.
internal object MainActivityOnGetAllCandidateGames3 : Lambda<Comparable<*>?>(1), (GridSlotItem) -> Comparable<*>? {

    override fun invoke(it: GridSlotItem): Comparable<*>? {
        // Locale.ROOT keeps the key the same on every device locale, avoiding Turkish dotted-I
        // rules.
        val lowerCase = it.title.lowercase(Locale.ROOT)
        return lowerCase
    }
}
