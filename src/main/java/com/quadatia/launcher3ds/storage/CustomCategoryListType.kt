package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.CustomCategoryItem
import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de la lista de categorías personalizadas
 */
class CustomCategoryListType internal constructor() : TypeToken<List<CustomCategoryItem>>()
