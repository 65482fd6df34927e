/*
 * Gson type token for reading the enabled platforms as a Set<String>.
 */
package com.quadatia.launcher3ds.storage

import com.google.gson.reflect.TypeToken

class EnabledPlatformsType internal constructor() : TypeToken<Set<String>>()
