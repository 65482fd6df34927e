/*
 * Matches only the category whose id is exactly "all", case-sensitively, whatever its isBuiltIn
 * flag.
 */
package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.CustomCategoryItem

/**
 * Identifica la categoría "all"
 */
internal object GetCustomCategoriesAllPredicate : (CustomCategoryItem) -> Boolean {
    override fun invoke(item: CustomCategoryItem) = item.id == "all"
}
