/*
 * An immutable library entry: id, name and path are required, and the other fields have defaults.
 */
package com.quadatia.launcher3ds.model

data class MediaLibraryItem(
    val id: String,
    val name: String,
    val path: String,
    val platformName: String = "",
    val gameCount: Int = 0,
    val isEnabled: Boolean = true
)
