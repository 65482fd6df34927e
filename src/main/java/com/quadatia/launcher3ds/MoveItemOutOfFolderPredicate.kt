/*
 * Matches the captured slot's item only while its parent folder id is the captured folder's id.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

internal class MoveItemOutOfFolderPredicate(private val slot: GridSlotItem, private val folder: GridSlotItem) : (GridSlotItem) -> Boolean {

    override fun invoke(it: GridSlotItem): Boolean {
        return it.id == slot.id && it.parentFolderId == folder.id
    }
}
