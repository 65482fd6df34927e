package com.quadatia.launcher3ds

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Forwards ten captured values plus the clicked view to a static MainActivity method.
 */
class FolderBrowserOpenClickListener(private val ref: Ref.ObjectRef<*>, private val file: File, private val layout: LinearLayout, private val list: List<*>, private val activity: MainActivity, private val context: Context, private val textView: TextView, private val secondTextView: TextView, private val panel: LinearLayout, private val selectedSet: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // textView and secondTextView share a type, as do layout and panel, so keep this order.
        MainActivity.onFolderBrowserOpenClick(ref, file, layout, list, activity, context, textView, secondTextView, panel, selectedSet, view)
    }
}
