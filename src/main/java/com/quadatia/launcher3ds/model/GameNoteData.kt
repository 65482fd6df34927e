/*
 * A per-game note holding a text memo and mutable strokes; updatedAt defaults to creation time in
 * epoch milliseconds.
 */
package com.quadatia.launcher3ds.model

data class GameNoteData(
    val gameId: String,
    var gameTitle: String,
    var textMemo: String = "",
    var strokes: MutableList<NoteStroke> = mutableListOf(),
    var updatedAt: Long = System.currentTimeMillis()
)
