package com.quadatia.launcher3ds.storage

/**
 * Indica si una ruta coincide con `norm` sin distinguir mayúsculas
 */
internal class RemoveMountedGameDirectoryMatcher(private val norm: String) : (String) -> Boolean {
    /**
     * Whole-path match only, so a path merely containing "media" does not match.
     */
    override fun invoke(path: String) = path.equals(norm, ignoreCase = true)
}
