/*
 * Describes a game category, either a built-in one copied from a GameCategory entry or one the
 * user created, with editable display fields and a sort position. fromGameCategory copies an enum
 * entry, and toGameCategory maps an item back by id.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * 自定义分类项（支持内置 + 用户自建）
 */
data class CustomCategoryItem(
    val id: String,
    var displayName: String,
    var shortName: String,
    var englishTag: String = "",
    var accentColor: Int = Color.parseColor("#0284C7"),
    var badgeSymbol: String = "🏷️",
    var isBuiltIn: Boolean = false,
    var isSeries: Boolean = false,
    var sortOrder: Int = 0
) {
    /**
     * A user-created id matches no entry, so it falls back to GameCategory.ALL.
     */
    fun toGameCategory(): GameCategory = GameCategory.entries.find { it.id == id } ?: GameCategory.ALL

    companion object {
        /**
         * Marks the copy as built-in; isSeries is true only for the five listed entries.
         */
        fun fromGameCategory(cat: GameCategory, sortOrder: Int) = CustomCategoryItem(
            id = cat.id,
            displayName = cat.displayName,
            shortName = cat.shortName,
            englishTag = cat.englishTag,
            accentColor = cat.accentColor,
            badgeSymbol = cat.badgeSymbol,
            isBuiltIn = true,
            isSeries = cat in listOf(GameCategory.MARIO, GameCategory.ZELDA, GameCategory.POKEMON, GameCategory.KIRBY, GameCategory.FIRE_EMBLEM),
            sortOrder = sortOrder
        )

        /**
         * Each item's sortOrder is its entry's declaration index, starting at 0.
         */
        fun defaultCategories(): List<CustomCategoryItem> {
            return GameCategory.entries.mapIndexed { index, cat ->
                fromGameCategory(cat, index)
            }
        }
    }
}
