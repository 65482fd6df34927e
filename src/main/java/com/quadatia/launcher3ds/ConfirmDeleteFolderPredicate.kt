/*
 * Matches each grid item whose parent folder id equals the captured folder's id, meaning its
 * direct children.
 */
package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

internal class ConfirmDeleteFolderPredicate(private val folder: GridSlotItem) : (GridSlotItem) -> Boolean {

    override fun invoke(it: GridSlotItem): Boolean {
        return it.parentFolderId == folder.id
    }
}
