package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de las carpetas de juegos montadas
 */
class MountedGameDirectoriesType internal constructor() : TypeToken<List<String>>()
