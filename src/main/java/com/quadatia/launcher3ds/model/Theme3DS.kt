package com.quadatia.launcher3ds.model

/**
 * 3DS Theme Entity - 所有整数为 ARGB 格式的颜色代码
 * BGM scale notes containing Hz frequencies.
 */
data class Theme3DS(
    val id: String,
    val name: String,
    val description: String,

    // --- 上屏渐变背景 (ARGB) ---
    val upperSkyTop: Int,
    val upperSkyBottom: Int,
    val upperGridColor: Int,

    // --- 下屏温润渐变背景 (ARGB) ---
    val lowerBgTop: Int,
    val lowerBgBottom: Int,
    val slotFillColor: Int,
    val slotBorderColor: Int,
    val emptySlotRecessColor: Int, // 下屏空槽位凹陷填充色

    // --- 光标/高亮交互 (ARGB) ---
    val cursorMainColor: Int,
    val cursorGlowColor: Int,

    // --- 顶部状态栏 (ARGB) ---
    val topBarBgColor: Int,
    val bottomBarBgColor: Int,
    val bottomBarButtonColor: Int,

    // --- 文本字体色彩 (ARGB) ---
    val textPrimaryColor: Int,
    val textSecondaryColor: Int,

    // --- 该主题专属的 Electronic BGM Frequency Array (Hz) ---
    val bgmScaleNotes: IntArray
)
