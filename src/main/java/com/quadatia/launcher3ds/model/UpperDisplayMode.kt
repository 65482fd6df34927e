/*
 * Lists the six upper-screen display modes with the labels and accent color shown for each, and
 * converts stored settings back into a mode, either from a numeric modeId or from a pair of
 * show-box and show-logo flags.
 */
package com.quadatia.launcher3ds.model

/**
 * 上屏展示模式枚举，对应底层id定义
 */
enum class UpperDisplayMode(
    val modeId: Int,
    val title: String,
    val shortLabel: String,
    val desc: String,
    val colorHex: String
) {
    LOGO_ONLY(
        modeId = 0,
        title = "👑 仅显示Logo",
        shortLabel = "仅Logo",
        desc = "超大高透Logo · 居中悬浮极简无标题",
        colorHex = "#EC4899"
    ),
    LOGO_TITLE(
        modeId = 1,
        title = "🔤 Logo+纯字标题",
        shortLabel = "Logo+纯字",
        desc = "高透Logo居中 · 浮空文字无背景框",
        colorHex = "#06B6D4"
    ),
    LOGO_HERO(
        modeId = 2,
        title = "✨ 悬浮Logo模式",
        shortLabel = "悬浮Logo",
        desc = "左侧Logo+右侧视频 · 经典3DS磨砂标题飘带",
        colorHex = "#10B981"
    ),
    BOXART_3D(
        modeId = 3,
        title = "📦 3D卡盒模式",
        shortLabel = "3D卡盒",
        desc = "经典立体卡带盒 · 360°自由把玩",
        colorHex = "#0284C7"
    ),
    DUAL_HYBRID(
        modeId = 4,
        title = "💎 双重豪华模式",
        shortLabel = "双重豪华",
        desc = "3D立体卡盒 + 悬浮Logo双重光影",
        colorHex = "#8B5CF6"
    ),
    CINEMA_PURE(
        modeId = 5,
        title = "🎬 纯净大屏模式",
        shortLabel = "纯净大屏",
        desc = "居中全景视界 · 无遮挡沉浸式视频",
        colorHex = "#F59E0B"
    );

    companion object {
        /**
         * Matches on modeId, not ordinal; an unknown id such as 9 or -1 yields BOXART_3D.
         */
        fun fromId(id: Int): UpperDisplayMode = entries.find { it.modeId == id } ?: BOXART_3D

        /**
         * Only four modes are reachable: both flags false gives CINEMA_PURE, and LOGO_TITLE and
         * LOGO_HERO never come from here.
         */
        fun fromBooleans(showBox: Boolean, showLogo: Boolean): UpperDisplayMode {
            return when {
                !showBox && showLogo -> LOGO_ONLY
                showBox && !showLogo -> BOXART_3D
                showBox && showLogo -> DUAL_HYBRID
                else -> CINEMA_PURE
            }
        }
    }
}
