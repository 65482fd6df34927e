/*
 * Matches the category whose id is exactly "all", the same check GetCustomCategoriesAllPredicate
 * makes.
 */
package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.CustomCategoryItem

internal object SaveCustomCategoriesAllPredicate : (CustomCategoryItem) -> Boolean {
    override fun invoke(item: CustomCategoryItem) = item.id == "all"
}
