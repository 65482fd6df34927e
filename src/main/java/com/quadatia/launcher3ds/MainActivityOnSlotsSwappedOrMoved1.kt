package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem
import kotlin.jvm.internal.Lambda

internal class MainActivityOnSlotsSwappedOrMoved1(private val folderId: String?) : Lambda<Boolean>(1), (GridSlotItem) -> Boolean {

    override fun invoke(it: GridSlotItem): Boolean {
        // A null folderId matches only items whose parentFolderId is also null.
        return it.parentFolderId == folderId
    }
}
