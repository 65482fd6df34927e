/*
 * Receives a chosen directory path and copies it into the text field.
 */
package com.quadatia.launcher3ds

import android.widget.EditText

internal class DirectoryPickedHandler(
    private val dirInput: EditText
) : (String) -> Unit {
    override fun invoke(chosenDir: String) {
        dirInput.setText(chosenDir)
    }
}
