package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson del mapa de inclusiones de categorías
 */
class CategoryInclusionsMapType internal constructor() : TypeToken<Map<String, Set<String>>>()
