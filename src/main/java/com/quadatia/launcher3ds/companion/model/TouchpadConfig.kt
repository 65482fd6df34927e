package com.quadatia.launcher3ds.companion.model

/**
 * 虚拟触摸板交互配置
 */
data class TouchpadConfig(
    var sensitivity: Float = 1.2f,
    var vibrationEnabled: Boolean = true,
    var tapToClick: Boolean = true,
    var twoFingerRightClick: Boolean = true,
    var scrollWheelEnabled: Boolean = true
)
