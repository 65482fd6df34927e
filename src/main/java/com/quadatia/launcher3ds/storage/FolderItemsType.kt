package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.GridSlotItem
import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de los elementos dentro de una carpeta
 */
class FolderItemsType internal constructor() : TypeToken<List<GridSlotItem>>()
