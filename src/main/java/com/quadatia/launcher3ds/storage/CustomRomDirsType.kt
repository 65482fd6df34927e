package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de las carpetas de ROMs personalizadas
 */
class CustomRomDirsType internal constructor() : TypeToken<List<String>>()
