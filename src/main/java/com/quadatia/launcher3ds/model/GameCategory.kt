/*
 * Defines a fixed set of game categories. Each entry carries a lookup id, long and short Chinese
 * labels, an English tag, a color int and a badge symbol. Color.parseColor runs for every entry
 * when the enum class is initialized, so a malformed hex string would break loading of the whole
 * enum. Stored ids are turned back into entries through fromId, which treats ALL as the catch-all.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * Nintendo 3DS 游戏类型分类
 */
enum class GameCategory(
    val id: String,
    val displayName: String,      // 中文全称
    val shortName: String,        // 中文短标签
    val englishTag: String,       // 复古英文海报标签
    val accentColor: Int,         // 视觉强调主题色
    val badgeSymbol: String       // 标签徽章图标符号
) {
    /**
     * ALL is declared first, so it leads entries. It is also what fromId returns for any id that
     * matches no entry.
     */
    ALL("all", "全部游戏", "全部", "ALL GAMES", Color.parseColor("#00A8E8"), "✦"),

    // 1. Mario 系列
    MARIO("mario", "马里奥系列", "马里奥", "SUPER MARIO", Color.parseColor("#E60012"), "🍄"),

    // 2. Zelda 系列
    ZELDA("zelda", "塞尔达系列", "塞尔达", "ZELDA SERIES", Color.parseColor("#10B981"), "🗡️"),

    // 3. 口袋妖怪系列
    POKEMON("pokemon", "宝可梦系列", "宝可梦", "POKÉMON", Color.parseColor("#F59E0B"), "⚡"),

    // 4. 星之卡比
    KIRBY("kirby", "星之卡比系列", "星之卡比", "KIRBY SERIES", Color.parseColor("#EC4899"), "🌟"),

    // 5. 火焰纹章
    FIRE_EMBLEM("fire_emblem", "火焰纹章系列", "火焰纹章", "FIRE EMBLEM", Color.parseColor("#2563EB"), "🛡️"),

    // 6. 动作与冒险
    ACTION_ADV("action_adv", "动作与冒险", "动作/冒险", "ACTION & ADV", Color.parseColor("#D97706"), "⚔️"),

    // 7. 角色扮演 (RPG)
    RPG("rpg", "角色扮演 (RPG)", "角色扮演", "ROLE-PLAYING", Color.parseColor("#8B5CF6"), "🧙"),

    // 8. 策略与战棋
    STRATEGY_SLG("strategy_slg", "策略与战棋", "策略/战棋", "STRATEGY & SLG", Color.parseColor("#0284C7"), "♟️"),

    // 9. 格斗与对战
    FIGHTING("fighting", "格斗与对战", "格斗/对战", "FIGHTING", Color.parseColor("#EF4444"), "🥊"),

    // 10. 竞速与体育
    RACING_SPORTS("racing_sports", "竞速与体育", "竞速/体育", "RACING & SPORTS", Color.parseColor("#06B6D4"), "🏁"),

    // 11. 飞行与射击
    SHOOTING_STG("shooting_stg", "飞行与射击", "飞行/射击", "SHOOTING & STG", Color.parseColor("#F97316"), "✈️"),

    // 12. 休闲、益智与模拟
    CASUAL_SIM("casual_sim", "休闲·益智·模拟", "休闲/模拟", "CASUAL & SIM", Color.parseColor("#14B8A6"), "☕"),

    // 13. 模拟器与工具
    TOOLS_APPS("tools_apps", "模拟器与工具", "模拟器/工具", "SYSTEM & TOOLS", Color.parseColor("#64748B"), "⚙️");

    companion object {
        /**
         * 根据 ID 寻找并返回对应的分类，如果没有匹配则安全回退为 '全部游戏'
         */
        fun fromId(id: String): GameCategory {
            // Scans entries in declaration order and compares ids exactly and case-sensitively.
            // For example, fromId("zelda") gives ZELDA, while "Zelda" or an unknown id gives ALL.
            // If two entries shared an id, the earlier one would be returned.
            return entries.find { it.id == id } ?: ALL
        }
    }
}
