/*
 * Forwards a click from the slot browser to MainActivity.onSlotBrowserUpClick, handing over the
 * browser state captured at construction and the clicked view. The handler gets currentDir and
 * pickedFile as Ref.ObjectRef holders, so anything it stores in their element is seen by every
 * other holder of the same refs.
 */
package com.quadatia.launcher3ds

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quadatia.launcher3ds.model.GridSlotItem
import java.io.File
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

/**
 * Keeps all fourteen values by reference, not as copies, so the handler receives the live views
 * and sets as they stand at click time.
 */
class SlotBrowserUpClickListener(private val currentDir: Ref.ObjectRef<*>, private val file: File, private val layout: LinearLayout, private val storageRoots: List<*>, private val activity: MainActivity, private val context: Context, private val pathView: TextView, private val panel: LinearLayout, private val selectedSet: LinkedHashSet<*>, private val showFiles: Boolean, private val item: GridSlotItem, private val pickedFile: Ref.ObjectRef<*>, private val slotTitle: String, private val extensions: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // Keep this order. currentDir and pickedFile are both ObjectRefs, and layout and panel are both
        // LinearLayouts, so a swap compiles silently.
        MainActivity.onSlotBrowserUpClick(currentDir, file, layout, storageRoots, activity, context, pathView, panel, selectedSet, showFiles, item, pickedFile, slotTitle, extensions, view)
    }
}
