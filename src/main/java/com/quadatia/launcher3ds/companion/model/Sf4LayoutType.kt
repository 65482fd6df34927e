/*
 * Lists the button grid presets, where rows times cols gives the pad count, for example 2 × 3 = 6.
 */
package com.quadatia.launcher3ds.companion.model

/**
 * 街机格斗游戏虚拟按键预设模式
 */
enum class Sf4LayoutType(val id: String, val displayName: String, val rows: Int, val cols: Int) {
    FOUR_PADS_2X2("2x2", "4 大方格 (3DS 经典)", 2, 2),
    SIX_PADS_3X2("3x2", "6 键街机 (卡普空格斗)", 2, 3),
    EIGHT_PADS_4X2("4x2", "8 键全功能", 2, 4)
}
