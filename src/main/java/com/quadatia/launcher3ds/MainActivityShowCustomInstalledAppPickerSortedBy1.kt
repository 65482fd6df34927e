package com.quadatia.launcher3ds

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Comparator
import java.util.Locale

// Orders resolved apps by their label, case-insensitive.
class MainActivityShowCustomInstalledAppPickerSortedBy1<T>(private val pm: PackageManager) : Comparator<T> {

    override fun compare(t: T, t2: T): Int {
        // Labels reload on every comparison, once per compared pair. ROOT keeps the order
        // independent of device locale.
        val comparable = (t as ResolveInfo).loadLabel(pm).toString().lowercase(Locale.ROOT)
        val other = (t2 as ResolveInfo).loadLabel(pm).toString().lowercase(Locale.ROOT)
        return compareValues(comparable, other)
    }
}
