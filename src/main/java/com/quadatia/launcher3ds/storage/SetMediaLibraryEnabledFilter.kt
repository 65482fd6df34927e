package com.quadatia.launcher3ds.storage

/**
 * Indica si una ruta coincide con `norm` (sin distinguir mayúsculas) o contiene "media"
 */
internal class SetMediaLibraryEnabledFilter(private val norm: String) : (String) -> Boolean {
    /**
     * Any path containing lowercase "media" matches, whatever norm is.
     */
    override fun invoke(path: String) = path.equals(norm, ignoreCase = true) || path.contains("media")
}
