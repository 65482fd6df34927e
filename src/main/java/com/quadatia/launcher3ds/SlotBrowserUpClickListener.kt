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
 * Click handler holding fourteen captured values. Each click forwards them with the view to a
 * static MainActivity method.
 */
class SlotBrowserUpClickListener(private val ref: Ref.ObjectRef<*>, private val file: File, private val layout: LinearLayout, private val list: List<*>, private val activity: MainActivity, private val context: Context, private val textView: TextView, private val panel: LinearLayout, private val selectedSet: LinkedHashSet<*>, private val flag: Boolean, private val item: GridSlotItem, private val nameRef: Ref.ObjectRef<*>, private val name: String, private val visibleSet: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // Keep this order. ref and nameRef are both ObjectRefs, and layout and panel are both
        // LinearLayouts, so a swap compiles silently.
        MainActivity.onSlotBrowserUpClick(ref, file, layout, list, activity, context, textView, panel, selectedSet, flag, item, nameRef, name, visibleSet, view)
    }
}
