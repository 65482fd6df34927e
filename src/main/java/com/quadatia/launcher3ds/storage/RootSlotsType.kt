package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.GridSlotItem
import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de las ranuras raíz
 */
class RootSlotsType internal constructor() : TypeToken<List<GridSlotItem>>()
