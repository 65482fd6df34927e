package com.quadatia.launcher3ds.storage

/**
 * Indica si una ruta coincide con `norm` sin distinguir mayúsculas
 */
internal class RemoveMountedGameDirectoryFilter(private val norm: String) : (String) -> Boolean {
    /**
     * Same rule as the matcher, and a trailing slash makes two paths differ.
     */
    override fun invoke(path: String) = path.equals(norm, ignoreCase = true)
}
