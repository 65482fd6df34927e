/*
 * Holds one companion panel configuration, either a saved template or a per-game profile:
 * identity, game metadata, the enabled and starting tabs, a button list and one nested config
 * object per tab. createDefault is the factory that builds a fresh profile. It derives a key
 * through generateGameKey (or uses the template name) and prefixes it into the id. It then checks
 * the title for keywords to choose the starting tab and one of two four-button sets, and writes
 * the title and platform into the AI chat system prompt. getEffectiveTabs falls back to every tab
 * when enabledTabs is null or empty, so reads should go through it rather than the raw field.
 */
package com.quadatia.launcher3ds.companion.model

import java.io.File

data class CompanionProfile(
    val id: String,                   // 档案或模版的 ID ("template_" 或 "profile_" 前缀)
    var name: String,
    var isTemplate: Boolean = false,  // 是否是预设模版
    
    var gameTitle: String = "",
    var platform: String = "",
    var romPath: String = "",
    
    var defaultTab: CompanionTab = CompanionTab.SF4_BUTTONS,
    var enabledTabs: MutableList<CompanionTab>? = CompanionTab.values().toMutableList(),
    
    var sf4Layout: Sf4LayoutType = Sf4LayoutType.FOUR_PADS_2X2,
    val sf4Buttons: MutableList<Sf4ButtonItem> = mutableListOf(),
    
    val touchpad: TouchpadConfig = TouchpadConfig(),
    val guide: GuideConfig = GuideConfig(),
    val gallery: GalleryConfig = GalleryConfig(),
    val aiChat: AiChatConfig = AiChatConfig(),
    val translate: TranslateConfig = TranslateConfig(),
    
    var updatedAt: Long = System.currentTimeMillis()
) {
    fun getEffectiveTabs(): List<CompanionTab> {
        return if (enabledTabs.isNullOrEmpty()) {
            CompanionTab.values().toList()
        } else {
            // A smart cast is not possible on a var property, hence !!; the null case already took
            // the first branch. The field's own mutable list is returned, so callers share it with
            // the profile.
            enabledTabs!!
        }
    }

    companion object {
        /**
         * 建档逻辑：根据游戏标题分配默认标签页与预设按键
         */
        fun createDefault(
            gameTitle: String,
            platform: String,
            romPath: String,
            isTemplate: Boolean = false,
            templateName: String = ""
        ): CompanionProfile {
            // Template keys are taken verbatim from templateName, while game keys are sanitized,
            // e.g. romPath "/roms/Street Fighter.zip" gives key "street_fighter" and id
            // "profile_street_fighter".
            val key = if (isTemplate) templateName else generateGameKey(gameTitle, romPath)
            val profileId = if (isTemplate) "template_$key" else "profile_$key"
            val profileName = if (isTemplate) templateName else "$gameTitle 专属面板"

            // 识别游戏类型，配置智能按键
            val isFighter = gameTitle.contains("街霸", true) || gameTitle.contains("拳皇", true) || 
                           gameTitle.contains("KOF", true) || gameTitle.contains("Street Fighter", true) || 
                           gameTitle.contains("Tekken", true) || gameTitle.contains("Alpha", true)

            // Keyword matching is case-insensitive substring search, so any title merely
            // containing one of these words counts.
            val isRPGOrTouch = gameTitle.contains("红警", true) || gameTitle.contains("辐射", true) || 
                              gameTitle.contains("星际", true) || gameTitle.contains("魔兽", true) || 
                              gameTitle.contains("Winlator", true)

            // Only the touch flag decides the tab. A title matching both keyword sets opens on
            // TOUCHPAD yet still receives the fighter button set.
            val defaultTab = when {
                isRPGOrTouch -> CompanionTab.TOUCHPAD
                else -> CompanionTab.SF4_BUTTONS
            }

            // 初始化按钮集
            val buttons = mutableListOf<Sf4ButtonItem>()
            if (isFighter) {
                buttons.add(Sf4ButtonItem("b1", "波动拳 ⚡", "↓↘→ + P", "#2563EB", "KEY_CODE", 99))
                buttons.add(Sf4ButtonItem("b2", "升龙拳 💥", "→↓↘ + P", "#DC2626", "KEY_CODE", 100))
                buttons.add(Sf4ButtonItem("b3", "3P 同按 🥊", "EX 技能", "#F59E0B", "KEY_CODE", 102))
                buttons.add(Sf4ButtonItem("b4", "超必杀 🌟", "真空·波动拳", "#7C3AED", "KEY_CODE", 103))
            } else {
                buttons.add(Sf4ButtonItem("b1", "快速存档 💾", "Slot 1 (F2)", "#059669", "SAVE_STATE", 132))
                buttons.add(Sf4ButtonItem("b2", "快速读档 📂", "Slot 1 (F4)", "#2563EB", "LOAD_STATE", 134))
                buttons.add(Sf4ButtonItem("b3", "3x 快进 ⚡", "切换加速", "#F59E0B", "FAST_FORWARD", 62))
                buttons.add(Sf4ButtonItem("b4", "连发 Turbo ⚔️", "A 键高频连击", "#DC2626", "TURBO", 96, isTurbo = true))
            }

            // Every nested config is a new instance, so profiles built here share no mutable
            // state.
            return CompanionProfile(
                id = profileId,
                name = profileName,
                isTemplate = isTemplate,
                gameTitle = gameTitle,
                platform = platform,
                romPath = romPath,
                defaultTab = defaultTab,
                sf4Layout = Sf4LayoutType.FOUR_PADS_2X2,
                sf4Buttons = buttons,
                touchpad = TouchpadConfig(),
                guide = GuideConfig(),
                gallery = GalleryConfig(),
                aiChat = AiChatConfig(
                    systemPrompt = "你是专业的掌机游戏战略助手。当前玩家正在掌机主屏上游玩《$gameTitle》（所属机种平台：$platform）。请以资深游戏玩家的口吻，简明扼要、直切要点地提供关键剧情解谜、Boss 弱点打法、地图宝箱、机体/角色加点或出招策略建议。"
                )
            )
        }

        fun generateGameKey(gameTitle: String, romPath: String): String {
            if (romPath.isNotBlank()) {
                val file = File(romPath)
                val base = file.nameWithoutExtension
                if (base.isNotBlank()) {
                    return base.trim().lowercase().replace(Regex("[^a-zA-Z0-9_\\u4e00-\\u9fa5]"), "_")
                }
            }
            // Reached when romPath is blank or its name before the extension is blank.
            return gameTitle.trim().lowercase().replace(Regex("[^a-zA-Z0-9_\\u4e00-\\u9fa5]"), "_")
        }
    }
}
