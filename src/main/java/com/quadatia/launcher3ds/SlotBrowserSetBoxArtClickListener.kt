/*
 * Forwards a click to MainActivity.onSlotBrowserSetBoxArtClick with the seven captured values and
 * the clicked view. pickedFile is a shared Ref.ObjectRef.
 */
package com.quadatia.launcher3ds

import android.content.Context
import android.view.View
import com.quadatia.launcher3ds.model.GridSlotItem
import java.io.File
import kotlin.jvm.internal.Ref

class SlotBrowserSetBoxArtClickListener(private val showFiles: Boolean, private val item: GridSlotItem, private val file: File, private val activity: MainActivity, private val pickedFile: Ref.ObjectRef<*>, private val context: Context, private val slotTitle: String) : View.OnClickListener {
    override fun onClick(view: View) {
        // Here showFiles and item lead and view comes last, an order unlike the browser listeners.
        MainActivity.onSlotBrowserSetBoxArtClick(showFiles, item, file, activity, pickedFile, context, slotTitle, view)
    }
}
