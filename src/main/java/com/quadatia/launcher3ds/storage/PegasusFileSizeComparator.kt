package com.quadatia.launcher3ds.storage

import java.io.File

/**
 * Ordena por tamaño de archivo, de mayor a menor
 */
class PegasusFileSizeComparator : Comparator<File> {
    /**
     * The swapped arguments put larger files first, and missing files count as length 0.
     */
    override fun compare(a: File, b: File) = compareValues(b.length(), a.length())
}
