/*
 * Lists the video filter presets, each pairing a string id with display text and three colours
 * that are parsed when the enum class initializes. A stored id maps back to its preset through
 * fromId, which returns NONE for anything it doesn't match.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * Color.parseColor throws IllegalArgumentException on a malformed string, so every hex literal
 * below must stay valid or the enum fails to initialize.
 */
enum class VideoFilterType(
    val id: String,
    val displayName: String,
    val shortDesc: String,
    val accentColor: Int,
    val previewColorTop: Int,
    val previewColorBottom: Int
) {
    /**
     * NONE is also the fallback that fromId returns, so renaming or removing it breaks lookups of
     * unknown ids.
     */
    NONE(
        "none",
        "原画直出",
        "高清原色 · 无滤镜",
        Color.parseColor("#00A8E8"),
        Color.parseColor("#38BDF8"),
        Color.parseColor("#0284C7")
    ),
    N3DS_LCD(
        "n3ds_lcd",
        "3DS 液晶点阵",
        "原生掌机像素网格质感",
        Color.parseColor("#10B981"),
        Color.parseColor("#34D399"),
        Color.parseColor("#059669")
    ),
    CRT_SCANLINE(
        "crt_scanline",
        "CRT 扫描线",
        "街机显像管扫描线与暗角",
        Color.parseColor("#8B5CF6"),
        Color.parseColor("#A78BFA"),
        Color.parseColor("#5B21B6")
    ),
    VIVID_HDR(
        "vivid_hdr",
        "鲜艳绚丽",
        "高饱和高对比 · 通透讨喜",
        Color.parseColor("#F43F5E"),
        Color.parseColor("#FB7185"),
        Color.parseColor("#E11D48")
    ),
    WARM_RETRO(
        "warm_retro",
        "怀旧暖调",
        "琥珀胶片暖光 · 柔和护眼",
        Color.parseColor("#F59E0B"),
        Color.parseColor("#FBBF24"),
        Color.parseColor("#B45309")
    ),
    COOL_CYBER(
        "cool_cyber",
        "清冷赛博",
        "冰蓝冷调暗部与流光",
        Color.parseColor("#06B6D4"),
        Color.parseColor("#22D3EE"),
        Color.parseColor("#0E7490")
    ),
    GAMEBOY_DMG(
        "gameboy_dmg",
        "GB 复古绿屏",
        "初代 Game Boy 橄榄绿点阵",
        Color.parseColor("#65A30D"),
        Color.parseColor("#9BBC0F"),
        Color.parseColor("#306230")
    ),
    NOIR_MONO(
        "noir_mono",
        "经典黑白",
        "高反差银盐黑白胶片",
        Color.parseColor("#64748B"),
        Color.parseColor("#94A3B8"),
        Color.parseColor("#1E293B")
    );

    /**
     * The match is exact and case-sensitive, so "CRT_SCANLINE" yields NONE while "crt_scanline"
     * yields CRT_SCANLINE. Ids must stay unique because find returns the first hit.
     */
    companion object {
        // Unknown ids fall back to NONE
        fun fromId(id: String): VideoFilterType =
            entries.find { it.id == id } ?: NONE
    }
}
