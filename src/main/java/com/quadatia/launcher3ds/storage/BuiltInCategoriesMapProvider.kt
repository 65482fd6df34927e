package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.GameCategory

/**
 * Obtiene el mapa de categorías integradas por id
 */
internal object BuiltInCategoriesMapProvider : () -> Map<String, GameCategory> {
    /**
     * If two entries share an id, the later entry takes the key.
     */
    override fun invoke() = GameCategory.entries.associateBy { it.id }
}
