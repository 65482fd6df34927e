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
class FolderBrowserUpClickListener(private val currentDir: Ref.ObjectRef<*>, private val file: File, private val layout: LinearLayout, private val storageRoots: List<*>, private val activity: MainActivity, private val context: Context, private val pathView: TextView, private val summaryView: TextView, private val panel: LinearLayout, private val selectedSet: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // pathView and summaryView share a type, as do layout and panel, so keep this order.
        MainActivity.onFolderBrowserUpClick(currentDir, file, layout, storageRoots, activity, context, pathView, summaryView, panel, selectedSet, view)
    }
}
