package com.quadatia.launcher3ds

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Comparator
import java.util.Locale

// Orders resolved apps by their label, case-insensitive.
class InstalledAppLabelComparator(private val pm: PackageManager) : Comparator<ResolveInfo> {

    override fun compare(t: ResolveInfo, t2: ResolveInfo): Int {
        // Labels reload on every comparison, once per compared pair. ROOT keeps the order
        // independent of device locale.
        val label = t.loadLabel(pm).toString().lowercase(Locale.ROOT)
        val otherLabel = t2.loadLabel(pm).toString().lowercase(Locale.ROOT)
        return compareValues(label, otherLabel)
    }
}
