package com.quadatia.launcher3ds.companion.model

/**
 * 壁纸相册布局与 Ken Burns 动效配置
 */
data class GalleryConfig(
    val customImagePaths: MutableList<String> = mutableListOf(),
    var ambientKenBurnsEnabled: Boolean = true,
    var displayMode: String = "FIT"
)
