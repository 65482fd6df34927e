package com.quadatia.launcher3ds.storage

/**
 * Indica si una ruta coincide con `norm` (sin distinguir mayúsculas) o contiene "media"
 */
internal class AddMountedDirectoryFilter(private val norm: String) : (String) -> Boolean {
    /**
     * The "media" check is case-sensitive, unlike the equality test against norm.
     */
    override fun invoke(path: String) = path.equals(norm, ignoreCase = true) || path.contains("media")
}
