package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.CustomCategoryItem

/**
 * Indica si la categoría tiene el id dado y puede eliminarse (no integrada ni "all")
 */
internal class DeleteCustomCategoryPredicate(private val id: String) : (CustomCategoryItem) -> Boolean {
    /**
     * "all" can never be deleted, even when it is not flagged built-in.
     */
    override fun invoke(item: CustomCategoryItem) = item.id == id && !item.isBuiltIn && item.id != "all"
}
