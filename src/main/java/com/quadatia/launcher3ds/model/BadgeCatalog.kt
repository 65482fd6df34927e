/*
 * Holds a fixed, in-memory list of badge templates grouped under series labels, and looks them up
 * by id. Each template pairs a primary color and an accent color, parsed from hex strings, with a
 * short symbol to display. The list is built once, when the object is first used, and lookups scan
 * it in order.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * 徽章目录
 */
object BadgeCatalog {

    /**
     * There are twelve entries with distinct ids, ordered section by section; the category string
     * repeats each section's series label.
     */
    val ALL_BADGES = listOf(
        // ── 超级马力欧 ──
        BadgeTemplate("badge_qblock", "问号砖块", "超级马力欧", Color.parseColor("#F5A623"), Color.parseColor("#FFF099"), "？"),
        BadgeTemplate("badge_mushroom", "超级蘑菇", "超级马力欧", Color.parseColor("#E60012"), Color.parseColor("#FFFFFF"), "🍄"),
        BadgeTemplate("badge_star", "无敌星", "超级马力欧", Color.parseColor("#FFD700"), Color.parseColor("#FFF8B8"), "★"),

        // ── 塞尔达传说 ──
        BadgeTemplate("badge_triforce", "三角力量", "塞尔达传说", Color.parseColor("#D4AF37"), Color.parseColor("#1E3250"), "▲"),
        BadgeTemplate("badge_rupee", "海拉鲁绿卢比", "塞尔达传说", Color.parseColor("#2ECC71"), Color.parseColor("#A3F7BF"), "◆"),

        // ── 宝可梦 ──
        BadgeTemplate("badge_pokeball", "精灵球", "宝可梦", Color.parseColor("#E60012"), Color.parseColor("#F5F7FA"), "◐"),
        BadgeTemplate("badge_masterball", "大师球", "宝可梦", Color.parseColor("#7B2CBF"), Color.parseColor("#FF4D8D"), "M"),

        // ── 任天堂硬件 ──
        BadgeTemplate("badge_3ds_console", "New 3DS 掌机", "任天堂硬件", Color.parseColor("#00A8E8"), Color.parseColor("#E8F1F5"), "3DS"),
        BadgeTemplate("badge_nds_console", "NDS 掌机", "任天堂硬件", Color.parseColor("#5C6B73"), Color.parseColor("#DCE2E6"), "DS"),

        // ── 系统纪念 ──
        BadgeTemplate("badge_streetpass", "擦肩绿灯", "系统纪念", Color.parseColor("#18B858"), Color.parseColor("#B8F8D0"), "✦"),
        BadgeTemplate("badge_playcoin", "3DS 游戏币", "系统纪念", Color.parseColor("#F7B801"), Color.parseColor("#FFF3B0"), "¢"),

        // ── 星之卡比 ──
        BadgeTemplate("badge_kirby", "噗噗噗之星", "星之卡比", Color.parseColor("#FF75A0"), Color.parseColor("#FFD6E4"), "♥")
    )

    /**
     * Returns the first template whose id matches exactly (case-sensitive), or null; for example,
     * "badge_star" yields the third entry.
     */
    fun getById(id: String): BadgeTemplate? = ALL_BADGES.find { it.id == id }
}
