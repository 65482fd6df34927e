package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson de las bibliotecas multimedia deshabilitadas
 */
class DisabledMediaLibsType internal constructor() : TypeToken<Set<String>>()
