/*
 * One platform's names, hex color and default emulator package; disabled unless isDefaultEnabled
 * is set.
 */
package com.quadatia.launcher3ds.model

data class PlatformDefinition(
    val id: String,
    val name: String,
    val shortName: String,
    val colorHex: String,           // 十六进制颜色
    val defaultEmulatorPkg: String, // 默认拉起的模拟器包名
    val isDefaultEnabled: Boolean = false // 是否默认启用
)
