package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson del mapa de exclusiones de categorías
 */
class CategoryExclusionsMapType internal constructor() : TypeToken<Map<String, Set<String>>>()
