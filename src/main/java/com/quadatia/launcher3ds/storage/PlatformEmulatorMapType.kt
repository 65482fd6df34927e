package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson del mapeo de emuladores por plataforma
 */
class PlatformEmulatorMapType internal constructor() : TypeToken<Map<String, String>>()
