/*
 * Matches items directly inside the given folder; a null folder id matches items whose parent
 * folder id is also null.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

internal class OnSlotsSwappedOrMovedPredicate(private val folderId: String?) : (GridSlotItem) -> Boolean {

    override fun invoke(it: GridSlotItem): Boolean {
        return it.parentFolderId == folderId
    }
}
