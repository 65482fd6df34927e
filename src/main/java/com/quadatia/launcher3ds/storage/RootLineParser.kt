package com.quadatia.launcher3ds.storage

import java.io.File
import java.util.LinkedHashSet

/**
 * Parsea una línea de montajes y añade a `roots` el punto de montaje si es un almacenamiento externo existente
 */
internal class RootLineParser(private val roots: LinkedHashSet<File>) : (String) -> Unit {
    override fun invoke(line: String) {
        // Runs of whitespace split the fields. The second field is the mount point, and shorter
        // lines are ignored.
        val parts = line.split(Regex("\\s+"))

        if (parts.size >= 2) {
            val mountPoint = parts[1]
            // Emulated, self and knox mounts are skipped when the word appears anywhere in the
            // path.
            if (mountPoint.startsWith("/storage/") && !mountPoint.contains("emulated") && !mountPoint.contains("self") && !mountPoint.contains("knox")) {
                val dir = File(mountPoint)

                // Because roots is a LinkedHashSet, repeated mount points are kept once, in
                // first-seen order.
                if (dir.exists()) roots.add(dir)
            } else if (mountPoint.startsWith("/mnt/media_rw/")) {
                val dir = File(mountPoint)

                if (dir.exists()) roots.add(dir)
            }
        }
    }
}
