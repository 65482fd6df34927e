/*
 * Defines the companion panel tabs, each with a string id, display title and icon; values()
 * returns them in declaration order.
 */
package com.quadatia.launcher3ds.companion.model

enum class CompanionTab(
    val id: String,
    val title: String,
    val icon: String
) {
    TRANSLATE("translate", "剧情翻译", "🌐"),
    GALLERY("gallery", "游戏画廊", "🖼️"),
    GUIDE("guide", "图文攻略", "📖"),
    SF4_BUTTONS("sf4_buttons", "街霸按键", "🕹️"),
    TOUCHPAD("touchpad", "高精触控板", "🖱️"),
    AI_CHAT("ai_chat", "DeepSeek", "🤖")
}
