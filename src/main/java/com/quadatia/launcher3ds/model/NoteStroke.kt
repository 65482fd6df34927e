/*
 * One drawn stroke: a hex color string, a width, and a mutable list of points.
 */
package com.quadatia.launcher3ds.model

data class NoteStroke(
    val colorHex: String = "#1A1A1A", // 默认为深墨色
    val strokeWidth: Float = 5f,
    val points: MutableList<StrokePoint> = mutableListOf()
)
