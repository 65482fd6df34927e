/*
 * Holds the fixed set of launcher themes as one list, built once when the object is first used,
 * and resolves a stored theme id back to a Theme3DS. Every entry fills all color fields through
 * Color.parseColor and gives a five-note frequency array. getById searches that list and falls
 * back to its first entry, so callers receive a usable theme even for an unknown or stale id.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * 3DS 精美主题库数据集 - 拥有 6 款各具特色且完美适配的 Retro 生态主题
 */
object ThemeCatalog {
    /**
     * Order matters: the first entry is the fallback used by getById, so moving another theme to
     * the top changes what an unknown id resolves to. Each id must be unique, since lookup stops
     * at the first match and a later duplicate could never be returned. Color.parseColor turns
     * each "#RRGGBB" string into an ARGB Int with alpha 0xFF and throws IllegalArgumentException
     * on a malformed string, which here would fail initialization of the whole object rather than
     * one theme. Theme3DS is a data class holding an IntArray, so its generated equals compares
     * bgmScaleNotes by reference; compare themes by id instead.
     */
    val ALL_THEMES: List<Theme3DS> = listOf(
        // 1. 基本（纯白） - 最经典原生 3DS OS 灰白色系
        Theme3DS(
            id = "basic_white",
            name = "基本（纯白）",
            description = "Nintendo 3DS 经典出厂纯白系统主题，搭配天空蓝立体光效与轻快木琴背景音",
            upperSkyTop = Color.parseColor("#C9D6E2"),
            upperSkyBottom = Color.parseColor("#F5F8FA"),
            upperGridColor = Color.parseColor("#B5C4D2"),
            lowerBgTop = Color.parseColor("#E2E7EC"),
            lowerBgBottom = Color.parseColor("#CFD7DF"),
            slotFillColor = Color.parseColor("#F9FBFD"),
            slotBorderColor = Color.parseColor("#B0BCC8"),
            emptySlotRecessColor = Color.parseColor("#D6DEE6"),
            cursorMainColor = Color.parseColor("#00B8F0"),
            cursorGlowColor = Color.parseColor("#6CE0FF"),
            topBarBgColor = Color.parseColor("#DCE3EA"),
            bottomBarBgColor = Color.parseColor("#CDD6E0"),
            bottomBarButtonColor = Color.parseColor("#F2F6FA"),
            textPrimaryColor = Color.parseColor("#2A343D"),
            textSecondaryColor = Color.parseColor("#5C6B78"),
            bgmScaleNotes = intArrayOf(523, 659, 784, 987, 1046) // C5, E5, G5, B5, C6
        ),
        // 2. 基本（曜石黑） - New 3DS 经典深邃金属黑风格
        Theme3DS(
            id = "basic_black",
            name = "基本（曜石黑）",
            description = "New 3DS 经典深邃金属黑主题，沉稳护眼，凸显霓虹青色四角的选中光标",
            upperSkyTop = Color.parseColor("#14181E"),
            upperSkyBottom = Color.parseColor("#2B323C"),
            upperGridColor = Color.parseColor("#38424F"),
            lowerBgTop = Color.parseColor("#22272E"),
            lowerBgBottom = Color.parseColor("#161A1F"),
            slotFillColor = Color.parseColor("#2E3540"),
            slotBorderColor = Color.parseColor("#475262"),
            emptySlotRecessColor = Color.parseColor("#1B2026"),
            cursorMainColor = Color.parseColor("#00E5FF"),
            cursorGlowColor = Color.parseColor("#80F2FF"),
            topBarBgColor = Color.parseColor("#1D2228"),
            bottomBarBgColor = Color.parseColor("#181C22"),
            bottomBarButtonColor = Color.parseColor("#1E242C"),
            textPrimaryColor = Color.parseColor("#ECF2F8"),
            textSecondaryColor = Color.parseColor("#9BA8B8"),
            bgmScaleNotes = intArrayOf(440, 523, 659, 784, 880) // A4, C5, E5, G5, A5 (Pentatonic)
        ),
        // 3. 超级马力欧（蘑菇王国红） - 热情活力的红金配色
        Theme3DS(
            id = "mario_red",
            name = "超级马力欧（蘑菇王国红）",
            description = "热情活力的任天堂红金配色，点缀问号砖块与无敌星光效",
            upperSkyTop = Color.parseColor("#B8000E"),
            upperSkyBottom = Color.parseColor("#E60012"),
            upperGridColor = Color.parseColor("#FF5252"),
            lowerBgTop = Color.parseColor("#D41420"),
            lowerBgBottom = Color.parseColor("#9E0B14"),
            slotFillColor = Color.parseColor("#FFF8E7"),
            slotBorderColor = Color.parseColor("#F5B000"),
            emptySlotRecessColor = Color.parseColor("#880810"),
            cursorMainColor = Color.parseColor("#FFD000"),
            cursorGlowColor = Color.parseColor("#FFF078"),
            topBarBgColor = Color.parseColor("#B00C16"),
            bottomBarBgColor = Color.parseColor("#8E0710"),
            bottomBarButtonColor = Color.parseColor("#FFCC00"),
            textPrimaryColor = Color.parseColor("#3D1E00"),
            textSecondaryColor = Color.parseColor("#FFE4B5"),
            bgmScaleNotes = intArrayOf(659, 659, 523, 659, 784) // E5, E5, C5, E5, G5
        ),
        // 4. 塞尔达传说（海拉鲁黄金） - 皇家暗夜蓝与三角力量辉金交织
        Theme3DS(
            id = "zelda_gold",
            name = "塞尔达传说（海拉鲁黄金）",
            description = "皇家暗夜蓝与三角力量辉金交织，充满传奇冒险仪式感",
            upperSkyTop = Color.parseColor("#0F1A2C"),
            upperSkyBottom = Color.parseColor("#1E3250"),
            upperGridColor = Color.parseColor("#D4AF37"),
            lowerBgTop = Color.parseColor("#192841"),
            lowerBgBottom = Color.parseColor("#101A2B"),
            slotFillColor = Color.parseColor("#233656"),
            slotBorderColor = Color.parseColor("#D4AF37"),
            emptySlotRecessColor = Color.parseColor("#121E31"),
            cursorMainColor = Color.parseColor("#FFD700"),
            cursorGlowColor = Color.parseColor("#FFF29C"),
            topBarBgColor = Color.parseColor("#142136"),
            bottomBarBgColor = Color.parseColor("#0E1726"),
            bottomBarButtonColor = Color.parseColor("#142032"),
            textPrimaryColor = Color.parseColor("#F7E7B4"),
            textSecondaryColor = Color.parseColor("#B5A268"),
            bgmScaleNotes = intArrayOf(440, 587, 659, 880, 784) // A4, D5, E5, A5, G5
        ),
        // 5. 宝可梦（皮卡丘电光黄） - 明快温暖的黄红白点缀
        Theme3DS(
            id = "pikachu_yellow",
            name = "宝可梦（皮卡丘电光黄）",
            description = "明快温暖的皮卡丘黄与精灵球红白点缀，适合宝可梦全世代玩家",
            upperSkyTop = Color.parseColor("#F5B700"),
            upperSkyBottom = Color.parseColor("#FFE047"),
            upperGridColor = Color.parseColor("#FF9900"),
            lowerBgTop = Color.parseColor("#FFE156"),
            lowerBgBottom = Color.parseColor("#F4C400"),
            slotFillColor = Color.parseColor("#FFFDF2"),
            slotBorderColor = Color.parseColor("#E09F00"),
            emptySlotRecessColor = Color.parseColor("#E2B200"),
            cursorMainColor = Color.parseColor("#E60012"),
            cursorGlowColor = Color.parseColor("#FF6B6B"),
            topBarBgColor = Color.parseColor("#F2BE00"),
            bottomBarBgColor = Color.parseColor("#E5AE00"),
            bottomBarButtonColor = Color.parseColor("#FFF9D6"),
            textPrimaryColor = Color.parseColor("#3B2800"),
            textSecondaryColor = Color.parseColor("#7A5400"),
            bgmScaleNotes = intArrayOf(587, 740, 880, 1174, 880) // D5, F#5, A5, D6, A5
        ),
        // 6. 擦肩通信广场（薄荷清风） - 3DS 擦肩 Mii 广场标志性的清新薄荷绿与纯白质感
        Theme3DS(
            id = "streetpass_mint",
            name = "擦肩通信广场（薄荷清风）",
            description = "3DS 擦肩 Mii 广场标志性的清新薄荷绿与纯白质感",
            upperSkyTop = Color.parseColor("#88E0C0"),
            upperSkyBottom = Color.parseColor("#E6FAF2"),
            upperGridColor = Color.parseColor("#5CC8A0"),
            lowerBgTop = Color.parseColor("#D4F4E8"),
            lowerBgBottom = Color.parseColor("#B8E8D6"),
            slotFillColor = Color.parseColor("#FFFFFF"),
            slotBorderColor = Color.parseColor("#78CCB0"),
            emptySlotRecessColor = Color.parseColor("#A4DEC8"),
            cursorMainColor = Color.parseColor("#18B858"),
            cursorGlowColor = Color.parseColor("#72F2A4"),
            topBarBgColor = Color.parseColor("#C2EFE0"),
            bottomBarBgColor = Color.parseColor("#AEE4D0"),
            bottomBarButtonColor = Color.parseColor("#F2FCF8"),
            textPrimaryColor = Color.parseColor("#194234"),
            textSecondaryColor = Color.parseColor("#3E7A65"),
            bgmScaleNotes = intArrayOf(523, 587, 659, 784, 1046) // C5, D5, E5, G5, C6
        )
    )

    /**
     * Resolves an id with a linear scan over ALL_THEMES, using exact, case-sensitive string
     * equality. For example, getById("basic_black") returns the second entry, while
     * getById("BASIC_BLACK") or getById("") match nothing and return the first entry, basic_white.
     * The result is the same instance stored in the list, not a copy, and its bgmScaleNotes is a
     * mutable IntArray, so writing into that array changes the theme for every later caller.
     */
    fun getById(id: String): Theme3DS {
        // first() would throw NoSuchElementException on an empty list, but ALL_THEMES is a fixed
        // non-empty listOf, so the elvis fallback yields a theme for any input.
        return ALL_THEMES.find { it.id == id } ?: ALL_THEMES.first()
    }
}
