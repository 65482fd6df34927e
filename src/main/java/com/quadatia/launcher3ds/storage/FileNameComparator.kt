/*
 * Orders files by name using case-sensitive String comparison, so "B" sorts before "a".
 */
package com.quadatia.launcher3ds.storage

import java.io.File

/**
 * Compara por nombre
 */
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
