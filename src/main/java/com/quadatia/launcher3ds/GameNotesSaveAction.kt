/*
 * Copies the memo field's text into the shared note object, hands that note to the upper screen
 * view, then requests a redraw so the edit shows.
 */
package com.quadatia.launcher3ds

import android.widget.EditText

import com.quadatia.launcher3ds.model.GameNoteData

internal class GameNotesSaveAction(
    private val noteData: GameNoteData,
    private val memoInput: EditText,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        noteData.textMemo = memoInput.text.toString()
        activity.upperScreenView.setActiveGameNote(noteData)
        activity.upperScreenView.invalidate()
    }
}
