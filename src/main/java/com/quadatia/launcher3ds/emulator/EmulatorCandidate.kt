package com.quadatia.launcher3ds.emulator

import com.quadatia.launcher3ds.model.PlatformType

/**
 * 模拟器候选
 */
data class EmulatorCandidate(
    val name: String,
    val packageName: String,
    val platform: PlatformType = PlatformType.N3DS,
    val knownActivity: String = "",          // 已知入口 Activity
    var isInstalled: Boolean = false
)
