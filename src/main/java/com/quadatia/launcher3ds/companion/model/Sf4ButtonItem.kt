/*
 * Describes one virtual arcade button: its labels, its colour as a hex string, and the action it
 * fires, which by default sends keyCode 0.
 */
package com.quadatia.launcher3ds.companion.model

/**
 * 街机格斗游戏专用虚拟按钮按键元数据
 */
data class Sf4ButtonItem(
    val id: String,
    var title: String,
    var subTitle: String = "",
    var colorTheme: String = "#2563EB",
    var actionType: String = ACTION_KEY_CODE,
    var keyCode: Int = 0,
    var macroKeys: List<Int> = emptyList(),
    var isTurbo: Boolean = false
) {
    /**
     * actionType holds one of these strings, but the class accepts any string.
     */
    companion object {
        const val ACTION_KEY_CODE = "KEY_CODE"
        const val ACTION_TURBO = "TURBO"
        const val ACTION_LOAD_STATE = "LOAD_STATE"
        const val ACTION_SAVE_STATE = "SAVE_STATE"
        const val ACTION_FAST_FORWARD = "FAST_FORWARD"
        const val ACTION_REWIND = "REWIND"
        const val ACTION_SCREENSHOT = "SCREENSHOT"
    }
}
