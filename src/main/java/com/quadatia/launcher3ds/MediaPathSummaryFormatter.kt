/*
 * Formats a file as an indented bullet line showing its absolute path.
 */
package com.quadatia.launcher3ds

import java.io.File

internal object MediaPathSummaryFormatter : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = "  • ${file.absolutePath}"
}
