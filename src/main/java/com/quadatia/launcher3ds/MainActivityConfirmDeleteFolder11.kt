package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem
import kotlin.jvm.internal.Lambda

internal class MainActivityConfirmDeleteFolder11(private val folder: GridSlotItem) : Lambda<Boolean>(1), (GridSlotItem) -> Boolean {

    /**
     * True only for direct children of the folder, not deeper descendants.
     */
    override fun invoke(it: GridSlotItem): Boolean {
        return it.parentFolderId == folder.id
    }
}
