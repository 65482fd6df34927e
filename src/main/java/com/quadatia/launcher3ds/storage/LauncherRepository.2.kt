package com.quadatia.launcher3ds.storage

import android.content.SharedPreferences
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.model.ScanStorageScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class LauncherRepository(private val prefs: SharedPreferences) {

    private val gson = Gson()
    /**
     * Synchronized set: iteration is not atomic, so every loop over it holds the set's lock (see
     * the synchronized blocks below). LinkedHashSet keeps registration order.
     */
    private val scannedPegasusFiles: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Keyed by the normalized upper-case platform id. Only successful inspections are stored; the
     * not-found result is rebuilt on every call.
     */
    private val pegasusInspectionCache = ConcurrentHashMap<String, PegasusFileInspection>()

    /**
     * Side effects: registers nearby metadata files and may write description and developer back
     * into game. Returns "" for null, EMPTY, or no metadata match.
     */
    fun resolveGameDescription(game: GridSlotItem?): String {
        if (game == null || game.type == PlatformType.EMPTY) return ""
        if (game.description.isNotBlank()) return game.description

        // Parent directory name of the box art, e.g. ".../3ds/Zelda/cover.png" gives "Zelda".
        val folderName = if (game.boxArtPath.isNotBlank()) {
            val decoded = java.io.File(game.boxArtPath)
            decoded.parentFile?.name ?: ""
        } else {
            ""
        }
        val fileName = if (game.romPath.isNotBlank()) java.io.File(game.romPath).name else ""

        val title = game.title
        // A blank title falls back to the box-art folder name.
        val (cleanedTitle, _) = GameCategoryClassifier.splitGameFolderName(title.ifBlank { folderName })

        // Register metadata.pegasus.txt files found in up to five parent directories of the game location
        if (game.boxArtPath.isNotBlank()) {
            var parent = File(game.boxArtPath).parentFile
            var level = 0
            // Checks at most five ancestors, starting with the immediate parent.
            while (parent != null && level < 5) {
                val meta = File(parent, "metadata.pegasus.txt")
                if (meta.exists() && meta.isFile) {
                    registerPegasusFile(meta)
                }
                parent = parent.parentFile
                level++
            }
        }
        if (game.romPath.isNotBlank()) {
            var parent = File(game.romPath).parentFile
            var level = 0
            while (parent != null && level < 5) {
                val meta = File(parent, "metadata.pegasus.txt")
                if (meta.exists() && meta.isFile) {
                    registerPegasusFile(meta)
                }
                parent = parent.parentFile
                level++
            }
        }

        // Any key here can be "" when its source path or title is blank.
        val pegasusKeys = arrayOf(folderName, cleanedTitle, game.title, fileName, game.romPath)
        val pgEntry = findPegasusMetadata(*pegasusKeys)
        if (pgEntry != null) {
            if (pgEntry.description.isNotBlank()) {
                game.description = pgEntry.description
            }
            // Developer is only filled when empty. Description needs no such check because a
            // non-blank one returned earlier.
            if (pgEntry.developer.isNotBlank() && game.developer.isBlank()) {
                game.developer = pgEntry.developer
            }
            // A matched entry can still give "" when its description is blank.
            return pgEntry.description
        }
        return ""
    }

    fun hasPegasusMetadata(platformId: String): Boolean {
        val normalized = PlatformCatalog.normalizeId(platformId).uppercase()

        // Plain substring match on upper-cased paths: any registered path containing the id
        // counts, even in an unrelated folder name.
        synchronized(scannedPegasusFiles) {
            for (path in scannedPegasusFiles) {
                val upperPath = path.uppercase()
                if (upperPath.contains(normalized)) {
                    return true
                }
            }
        }

        return getActiveStorageRoots().any { root ->
            val base = root.absolutePath
            val paths = if (normalized == "3DS") {
                listOf(
                    "$base/roms/3ds/metadata.pegasus.txt",
                    "$base/roms/3DS/metadata.pegasus.txt",
                    "$base/3DS/metadata.pegasus.txt",
                    "$base/3DS media/3DS/metadata.pegasus.txt",
                    "$base/天马G整合包/【08】3DS--142G/3DS media/3DS/metadata.pegasus.txt",
                    "$base/天马G/3DS/media/metadata.pegasus.txt"
                )
            } else if (normalized == "NDS") {
                listOf(
                    "$base/roms/nds/metadata.pegasus.txt",
                    "$base/roms/NDS/metadata.pegasus.txt",
                    "$base/NDS/metadata.pegasus.txt",
                    "$base/NDS media/NDS/metadata.pegasus.txt",
                    "$base/天马G整合包/【05】NDS--35G/NDS media/NDS/metadata.pegasus.txt",
                    "$base/天马G/NDS/media/metadata.pegasus.txt"
                )
            } else {
                listOf(
                    "$base/roms/$normalized/metadata.pegasus.txt",
                    "$base/$normalized/metadata.pegasus.txt"
                )
            }
            // Existence check only; unlike the inspection, nothing found here is registered.
            paths.any { File(it).exists() }
        }
    }

    fun inspectPegasusMetadataForPlatform(platformId: String, forceRefresh: Boolean = false): PegasusFileInspection {
        val normalized = PlatformCatalog.normalizeId(platformId).uppercase()
        
        // forceRefresh skips the cache but still overwrites it on success.
        if (!forceRefresh) {
            pegasusInspectionCache[normalized]?.let { return it }
        }
        
        val existingFiles = mutableSetOf<File>()
        
        synchronized(scannedPegasusFiles) {
            for (path in scannedPegasusFiles) {
                val f = File(path)
                if (f.exists() && f.isFile) {
                    existingFiles.add(f)
                }
            }
        }
        
        getActiveStorageRoots().forEach { root ->
            val base = root.absolutePath
            val paths = if (normalized == "3DS") {
                listOf(
                    "$base/天马G整合包/【08】3DS--142G/3DS media/3DS/metadata.pegasus.txt",
                    "$base/3DS media/3DS/metadata.pegasus.txt",
                    "$base/roms/3ds/metadata.pegasus.txt",
                    "$base/roms/3DS/metadata.pegasus.txt",
                    "$base/3DS/metadata.pegasus.txt",
                    "$base/天马G/3DS/metadata.pegasus.txt"
                )
            } else if (normalized == "NDS") {
                listOf(
                    "$base/天马G整合包/【05】NDS--35G/NDS media/NDS/metadata.pegasus.txt",
                    "$base/NDS media/NDS/metadata.pegasus.txt",
                    "$base/roms/nds/metadata.pegasus.txt",
                    "$base/roms/NDS/metadata.pegasus.txt",
                    "$base/NDS/metadata.pegasus.txt",
                    "$base/天马G/NDS/metadata.pegasus.txt"
                )
            } else {
                listOf(
                    "$base/roms/$normalized/metadata.pegasus.txt",
                    "$base/$normalized/metadata.pegasus.txt"
                )
            }
            paths.forEach { p ->
                val f = File(p)
                if (f.exists() && f.isFile) {
                    existingFiles.add(f)
                    registerPegasusFile(f)
                }
            }
        }

        // Extra aliases: NDS also matches DRASTIC, PS1 also PSX. Newest file first.
        val relevantFiles = existingFiles.filter { f ->
            val path = f.absolutePath.replace("\\", "/").uppercase()
            when (normalized) {
                "3DS" -> path.contains("3DS")
                "GBA" -> path.contains("GBA")
                "NDS" -> path.contains("NDS") || path.contains("DRASTIC")
                "PS1" -> path.contains("PS1") || path.contains("PSX")
                "PSP" -> path.contains("PSP")
                else -> path.contains(normalized)
            }
        }.sortedByDescending { it.lastModified() }

        // Falls back to any discovered file when none matches the platform.
        // allDiscoveredPegasusFiles lists only matching files, so it can be empty while
        // primaryFilePath is set.
        val firstRel = relevantFiles.firstOrNull() ?: existingFiles.firstOrNull()
        if (firstRel != null && firstRel.exists() && firstRel.isFile) {
            // A read failure gives empty bytes, reported as "0.0 KB" and UTF-8.
            val rawBytes = try { firstRel.readBytes() } catch (e: Exception) { ByteArray(0) }
            // E.g. 1,572,864 bytes -> 1536 KB -> "1.50 MB"; 512,000 bytes -> "500.0 KB".
            val sizeKb = rawBytes.size / 1024.0
            val sizeReadable = if (sizeKb >= 1024) {
                String.format(Locale.US, "%.2f MB", sizeKb / 1024.0)
            } else {
                String.format(Locale.US, "%.1f KB", sizeKb)
            }

            // Decode charset handling Windows / Tianma G GBK pollution
            val (bytesWithoutBom, usedEncodingName) = if (rawBytes.size >= 3 &&
                rawBytes[0] == 0xEF.toByte() &&
                rawBytes[1] == 0xBB.toByte() &&
                rawBytes[2] == 0xBF.toByte()
            ) {
                rawBytes.copyOfRange(3, rawBytes.size) to "UTF-8 (含BOM)"
            } else {
                try {
                    // Strict decoder: REPORT makes malformed bytes throw instead of being
                    // replaced. The decoded text is discarded; only success or failure matters.
                    Charsets.UTF_8.newDecoder().apply {
                        onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                        onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    }.decode(java.nio.ByteBuffer.wrap(rawBytes))
                    rawBytes to "UTF-8"
                } catch (e: Exception) {
                    rawBytes to "GB18030 / GBK (Windows天马G)"
                }
            }

            // The detected encoding feeds only the label and preview below; it is not passed to
            // the parser.
            val entries = parsePegasusMetadataFile(firstRel)
            val textPreview = try {
                // Both UTF-8 labels start with "UTF-8"; anything else is read as GB18030.
                val cs = if (usedEncodingName.startsWith("UTF-8")) Charsets.UTF_8 else Charset.forName("GB18030")
                // Preview is capped at the first 60 lines.
                String(bytesWithoutBom, cs).lines().take(60).joinToString("\n")
            } catch (e: Exception) {
                "无法读取文件文本片段"
            }

            val inspection = PegasusFileInspection(
                platformId = normalized,
                primaryFilePath = firstRel.absolutePath,
                exists = true,
                fileSizeReadable = sizeReadable,
                detectedEncoding = usedEncodingName,
                parsedGamesCount = entries.size,
                parsedEntries = entries,
                textPreview = textPreview,
                allDiscoveredPegasusFiles = relevantFiles.map { it.absolutePath }
            )
            pegasusInspectionCache[normalized] = inspection
            return inspection
        } else {
            val tfCardPath = detectedTfCardPath
            val defaultPath = if (tfCardPath.isNotBlank()) {
                "$tfCardPath/天马G整合包/【08】3DS--142G/3DS media/3DS/metadata.pegasus.txt"
            } else {
                "/storage/emulated/0/roms/3ds/metadata.pegasus.txt"
            }
            return PegasusFileInspection(
                platformId = normalized,
                primaryFilePath = defaultPath,
                exists = false,
                fileSizeReadable = "0 KB",
                detectedEncoding = "未找到文件",
                parsedGamesCount = 0,
                parsedEntries = emptyList(),
                textPreview = "未在对应目录检测到 metadata.pegasus.txt。\n建议在天马G分包目录 (例如 3DS media/3DS/) 或 ROM 目录下放置该文件。",
                allDiscoveredPegasusFiles = emptyList()
            )
        }
    }

    /**
     * maxDepth 0 still checks direct children and their metadata files. Hidden entries and
     * "Android" are skipped. A "media" folder's own metadata file is checked, but it is not
     * descended into. results is a set, so a file found twice is kept once.
     */
    private fun scanPegasusCandidatesInDir(dir: File, results: MutableSet<File>, maxDepth: Int) {
        if (maxDepth < 0 || !dir.exists() || !dir.isDirectory) return
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.isFile && child.name.equals("metadata.pegasus.txt", ignoreCase = true)) {
                results.add(child)
                registerPegasusFile(child)
            } else if (child.isDirectory && !child.name.equals("Android", ignoreCase = true)) {
                val pegasusInDir = File(child, "metadata.pegasus.txt")
                if (pegasusInDir.exists() && pegasusInDir.isFile) {
                    results.add(pegasusInDir)
                    registerPegasusFile(pegasusInDir)
                }
                // Media folders are not descended into
                if (!child.name.equals("media", ignoreCase = true)) {
                    scanPegasusCandidatesInDir(child, results, maxDepth - 1)
                }
            }
        }
    }

    fun getScanStorageScope(): ScanStorageScope {
        val savedId = prefs.getString(KEY_SCAN_STORAGE_SCOPE, ScanStorageScope.BOTH.id) ?: ScanStorageScope.BOTH.id
        // A missing or unknown saved id falls back to BOTH.
        return ScanStorageScope.values().find { it.id == savedId } ?: ScanStorageScope.BOTH
    }

    fun setScanStorageScope(value: ScanStorageScope) {
        // apply() writes asynchronously; a read right after sees the new value in memory.
        prefs.edit().putString(KEY_SCAN_STORAGE_SCOPE, value.id).apply()
    }

    fun getDisabledMediaLibs(): Set<String> {
        val json = prefs.getString(KEY_DISABLED_MEDIA_LIBS, null)
        // Missing, blank, malformed or null-parsed JSON all yield an empty set.
        if (json.isNullOrBlank()) return emptySet()
        return try {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            gson.fromJson<Set<String>>(json, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    companion object {
        /**
         * Renaming these keys orphans values already stored under the old names.
         */
        private const val KEY_SCAN_STORAGE_SCOPE = "scan_storage_scope_v1"
        private const val KEY_DISABLED_MEDIA_LIBS = "disabled_media_libraries_v1"
    }
}
