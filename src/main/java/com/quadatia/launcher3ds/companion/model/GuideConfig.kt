package com.quadatia.launcher3ds.companion.model

/**
 * 攻略背景与 Markdown 内容存储配置
 */
data class GuideConfig(
    val customImagePaths: MutableList<String> = mutableListOf(),
    var selectedImageIndex: Int = 0,
    var guideText: String = "",
    var guideMarkdownPath: String = ""
)
