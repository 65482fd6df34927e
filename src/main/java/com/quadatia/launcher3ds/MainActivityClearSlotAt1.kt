package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem
import kotlin.jvm.internal.Lambda

internal class MainActivityClearSlotAt1(private val item: GridSlotItem) : Lambda<Boolean>(1), (GridSlotItem) -> Boolean {

    /**
     * Matches by id alone, so every item sharing that id qualifies.
     */
    override fun invoke(it: GridSlotItem): Boolean {
        return it.id == item.id
    }
}
