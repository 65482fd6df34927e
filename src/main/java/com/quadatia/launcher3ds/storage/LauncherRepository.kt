package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.quadatia.launcher3ds.model.CustomCategoryItem
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.MediaLibraryItem
import com.google.gson.Gson
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

class LauncherRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("launcher_3ds_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val pegasusMetadataCache = ConcurrentHashMap<String, PegasusEntry>()
    private val scannedPegasusFiles = Collections.synchronizedSet(java.util.HashSet<String>())
    private val pegasusInspectionCache = ConcurrentHashMap<String, PegasusFileInspection>()

    private val builtInCategoriesMap: Map<String, String> by lazy { emptyMap() }

    fun registerPegasusFile(file: File?) {
        // Empty files are rejected before their path is recorded, so the file is read once it
        // gains content.
        if (file == null || !file.exists() || !file.isFile || file.length() == 0L) return
        val absPath = file.absolutePath
        // The path is recorded before parsing, so a file that fails to parse is not retried. A
        // recorded path is never re-read even if the file later changes.
        if (scannedPegasusFiles.contains(absPath)) return
        scannedPegasusFiles.add(absPath)

        val entries = parsePegasusMetadataFile(file)
        for (entry in entries) {
            registerPegasusEntry(entry)
        }
    }

    companion object {
        /**
         * These strings are the stored preference names. Changing one leaves values saved under
         * the old name unreachable.
         */
        private const val KEY_CUSTOM_BGM_PATH = "custom_bgm_path"
        private const val KEY_BGM_ENABLED = "bgm_enabled"
        private const val KEY_SFX_ENABLED = "sfx_enabled"
        private const val KEY_SFX_VOLUME = "sfx_volume_percent_v2"
        private const val KEY_STEPS = "pedometer_steps"
        private const val KEY_ROM_DIRS = "custom_rom_dirs"
        private const val KEY_CURRENT_CATEGORY = "current_category_id"
        private const val KEY_NOTIFICATIONS = "notifications_list"
        private const val KEY_CUSTOM_CATEGORIES_LIST = "custom_categories_list_v2"
        private const val KEY_ENABLED_PLATFORMS = "enabled_platforms_v1"
        private const val KEY_DISABLED_MEDIA_LIBS = "disabled_media_libraries_v1"
        private const val KEY_CACHED_MEDIA_LIBRARIES = "cached_media_libraries_v3"

        private const val KEY_SLOTS = "grid_slots_v2"
        private const val KEY_FOLDER_ITEMS = "folder_items_v2"
        private const val KEY_GAME_NOTES = "game_notes_map"
        private const val KEY_THEME_ID = "theme_id"
        private const val KEY_GRID_ROWS = "grid_rows"
        private const val KEY_SWAP_SCREENS = "swap_screens_v2"
        private const val KEY_FRIEND_PROFILE = "friend_profile"
        private const val KEY_PLAY_COINS = "play_coins"
        private const val KEY_VIDEO_FILTER_ID = "upper_video_filter_id"
        private const val KEY_MAIN_SCREEN_RETRO_FILTER_ENABLED = "main_screen_retro_filter_enabled"
        private const val KEY_MAIN_SCREEN_RETRO_FILTER_TYPE = "main_screen_retro_filter_type"
        private const val KEY_MAIN_SCREEN_RETRO_FILTER_OPACITY = "main_screen_retro_filter_opacity"
        private const val KEY_MAIN_SCREEN_RETRO_FILTER_AUTO_2D = "main_screen_retro_filter_auto_2d"

        private const val KEY_DEFAULT_3DS_EMU = "default_3ds_emu"
        private const val KEY_DEFAULT_NDS_EMU = "default_nds_emu"
        private const val KEY_PLATFORM_EMULATORS = "platform_emulators_map_v1"
        private const val KEY_SPLIT_PREVIEW = "split_preview_single_screen_v2"
        private const val KEY_UPPER_DISPLAY_MODE = "upper_display_mode_v3"
        private const val KEY_SHOW_UPPER_BOXART = "show_upper_boxart_v1"
        private const val KEY_SHOW_UPPER_LOGO = "show_upper_logo_v2"
        private const val KEY_HIDE_GAMES_WITHOUT_COVER = "hide_games_without_cover_v1"
        private const val KEY_CATEGORY_INCLUSIONS = "category_inclusions_map_v2"
        private const val KEY_CATEGORY_EXCLUSIONS = "category_exclusions_map_v2"
        private const val KEY_SCAN_STORAGE_SCOPE = "scan_storage_scope_v1"
        private const val KEY_AUTO_RANDOM_INTERVAL_SEC = "auto_random_interval_sec"
        private const val KEY_LAST_MOUNTED_MEDIA_DIR = "last_mounted_media_dir"
        private const val KEY_MANUAL_MOUNTED_DIRS = "manual_mounted_game_dirs_v2"

        private const val KEY_SUBSCREEN_RETRO_FILTER_ENABLED = "subscreen_retro_filter_enabled"
        private const val KEY_SUBSCREEN_RETRO_FILTER_TYPE = "subscreen_retro_filter_type"
        private const val KEY_SUBSCREEN_RETRO_FILTER_OPACITY = "subscreen_retro_filter_opacity"
        private const val KEY_SUBSCREEN_COMPANION_ENABLED = "key_subscreen_companion_enabled"

        const val TOTAL_SLOTS = 180
    }

    @Volatile
    private var cachedCategoryExclusions: Map<String, Set<String>>? = null

    @Volatile
    private var cachedCategoryInclusions: Map<String, Set<String>>? = null

    @Volatile
    private var cachedCustomCategories: List<CustomCategoryItem>? = null

    @Volatile
    private var cachedEnabledPlatforms: Set<String>? = null

    @Volatile
    private var cachedMediaContainers: List<File>? = null

    @Volatile
    private var cachedMediaLibraries: List<MediaLibraryItem>? = null

    fun parsePegasusMetadataFile(file: File): List<PegasusEntry> {
        if (!file.exists() || !file.isFile) return emptyList()
        val results = mutableListOf<PegasusEntry>()
        try {
            val rawBytes = file.readBytes()
            if (rawBytes.isEmpty()) return emptyList()

            // Strip a UTF-8 BOM if present; otherwise use UTF-8 when the bytes decode cleanly, else GB18030.
            val decodedContent: Pair<ByteArray, Charset> = if (rawBytes.size >= 3 &&
                rawBytes[0] == 0xEF.toByte() && rawBytes[1] == 0xBB.toByte() && rawBytes[2] == 0xBF.toByte()
            ) {
                // Only the three BOM bytes are dropped. Bytes that follow a BOM are assumed to be
                // UTF-8 and are not validated.
                Pair(rawBytes.copyOfRange(3, rawBytes.size), Charsets.UTF_8)
            } else {
                try {
                    val decoder = Charsets.UTF_8.newDecoder()
                    // With REPORT, invalid UTF-8 makes decode throw instead of inserting
                    // replacement characters. That exception is what selects the GB18030 fallback.
                    decoder.onMalformedInput(CodingErrorAction.REPORT)
                    decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
                    decoder.decode(ByteBuffer.wrap(rawBytes))
                    Pair(rawBytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    Pair(rawBytes, Charset.forName("GB18030"))
                }
            }

            val contentBytes = decodedContent.first
            val charset = decodedContent.second
            val lines = String(contentBytes, charset).lines()

            var currentGame = ""
            var currentFile = ""
            var currentDeveloper = ""
            var currentSortBy = ""
            val descLines = mutableListOf<String>()
            var readingDescription = false

            // Saves the pending record only if it has a game or a file, then always clears all
            // fields. Calling it twice in a row is harmless.
            fun commit() {
                if (currentGame.isNotBlank() || currentFile.isNotBlank()) {
                    val description = descLines.joinToString("\n").trim()
                    results.add(PegasusEntry(
                        currentGame.trim(),
                        currentFile.trim(),
                        currentDeveloper.trim(),
                        description,
                        currentSortBy.trim()
                    ))
                }
                currentGame = ""
                currentFile = ""
                currentDeveloper = ""
                currentSortBy = ""
                descLines.clear()
                readingDescription = false
            }

            for (rawLine in lines) {
                val line = rawLine.trim()
                // Inside a description a blank line is kept as a paragraph break. Anywhere else it
                // ends the current record. Trailing blank lines are removed by the trim in commit.
                if (line.isEmpty()) {
                    if (readingDescription) {
                        descLines.add("")
                    } else {
                        commit()
                    }
                    continue
                }

                // Indented lines continue a multi-line description.
                if (rawLine.startsWith(" ") || rawLine.startsWith("\t")) {
                    if (readingDescription) {
                        descLines.add(line)
                    }
                    continue
                }

                val colonIndex = rawLine.indexOf(':')
                // A line starting with ':' has index 0 and is treated as plain text, not as an
                // empty key.
                if (colonIndex > 0) {
                    val key = rawLine.substring(0, colonIndex).trim().lowercase(Locale.ROOT)
                    val value = rawLine.substring(colonIndex + 1).trim()
                    when (key) {
                        "game" -> {
                            // A new game key closes the previous record, so records need no blank
                            // line between them. A file key placed before its game key ends up as
                            // a separate entry.
                            if (currentGame.isNotBlank() || currentFile.isNotBlank()) {
                                commit()
                            }
                            currentGame = value
                            readingDescription = false
                        }
                        "file" -> {
                            currentFile = value
                            readingDescription = false
                        }
                        "developer" -> {
                            currentDeveloper = value
                            readingDescription = false
                        }
                        "sort-by" -> {
                            currentSortBy = value
                            readingDescription = false
                        }
                        "description" -> {
                            readingDescription = true
                            if (value.isNotBlank()) {
                                descLines.add(value)
                            }
                        }
                        else -> {
                            readingDescription = false
                        }
                    }
                } else {
                    if (readingDescription) {
                        descLines.add(line)
                    }
                }
            }
            // Flushes the last record when the file does not end with a blank line.
            commit()
        } catch (e: Exception) {
            Log.e("LauncherRepository", "Error parsing Pegasus metadata: ${file.absolutePath}", e)
        }
        return results
    }

    private fun registerPegasusEntry(e: PegasusEntry) {
        if (e.file.isNotBlank()) {
            // Each entry is indexed under several normalized keys so lookups by path, file name or
            // title all hit. For example "./Foo Bar.3ds" yields "./foo bar.3ds", "./foobar.3ds",
            // "./foo bar", "./foobar", "foo bar.3ds", "foobar.3ds", "foo bar" and "foobar". A
            // later entry overwrites an earlier one on the same key.
            val filePath = e.file.lowercase(Locale.ROOT).trim()
            pegasusMetadataCache[filePath] = e
            pegasusMetadataCache[filePath.replace(" ", "")] = e
            // Without a dot, substringBeforeLast returns the whole string, so this repeats the
            // previous key.
            val fileBase = filePath.substringBeforeLast(".")
            pegasusMetadataCache[fileBase] = e
            pegasusMetadataCache[fileBase.replace(" ", "")] = e

            val fileName = File(e.file).name.lowercase(Locale.ROOT)
            pegasusMetadataCache[fileName] = e
            pegasusMetadataCache[fileName.replace(" ", "")] = e
            val fileNameBase = File(e.file).nameWithoutExtension.lowercase(Locale.ROOT)
            pegasusMetadataCache[fileNameBase] = e
            pegasusMetadataCache[fileNameBase.replace(" ", "")] = e
        }

        if (e.game.isNotBlank()) {
            val gameName = e.game.lowercase(Locale.ROOT).trim()
            pegasusMetadataCache[gameName] = e
            pegasusMetadataCache[gameName.replace(" ", "")] = e

            val parsedGame = GameCategoryClassifier.splitGameFolderName(e.game).first.lowercase(Locale.ROOT).trim()
            pegasusMetadataCache[parsedGame] = e
            pegasusMetadataCache[parsedGame.replace(" ", "")] = e
        }
    }

    fun findPegasusMetadata(vararg rawKeys: String): PegasusEntry? {
        // Keys mirror the normalization in registerPegasusEntry, including Locale.ROOT, so both
        // sides produce identical strings. Keys from earlier arguments are tried first.
        val keys = mutableListOf<String>()
        for (rawKey in rawKeys) {
            val trimmed = rawKey.trim()
            if (trimmed.isBlank()) continue
            keys.add(trimmed.lowercase(Locale.ROOT))
            keys.add(trimmed.lowercase(Locale.ROOT).replace(" ", ""))
            val withoutExt = trimmed.lowercase(Locale.ROOT).substringBeforeLast(".")
            keys.add(withoutExt)
            keys.add(withoutExt.replace(" ", ""))
            val gameNameOnly = GameCategoryClassifier.splitGameFolderName(trimmed).first.lowercase(Locale.ROOT)
            keys.add(gameNameOnly)
            keys.add(gameNameOnly.replace(" ", ""))
        }

        for (key in keys) {
            val entry = pegasusMetadataCache[key]
            // An entry with neither description nor developer is treated as a miss, so the search
            // continues.
            if (entry != null && (entry.description.isNotBlank() || entry.developer.isNotBlank())) {
                return entry
            }
        }

        // Nothing cached yet: scan every known root for a metadata.pegasus.txt and retry.
        val uniqueRoots = linkedSetOf<File>()
        // A directory root is searched for metadata.pegasus.txt. A non-directory root is read as
        // the metadata file itself. Paths already scanned are skipped, so repeated misses only
        // cost exists checks.
        uniqueRoots.addAll(getActiveStorageRoots())
        uniqueRoots.addAll(getCustomRomDirs(includeStorageRoots = true).map { File(it) })
        uniqueRoots.add(File("I:\\天马G整合包\\【08】3DS--142G\\3DS media\\3DS"))

        for (root in uniqueRoots) {
            if (!root.exists()) continue
            val metadataFile = if (root.isDirectory) File(root, "metadata.pegasus.txt") else root
            if (metadataFile.exists() && metadataFile.isFile) {
                registerPegasusFile(metadataFile)
            }
        }

        for (key in keys) {
            val entry = pegasusMetadataCache[key]
            if (entry != null && (entry.description.isNotBlank() || entry.developer.isNotBlank())) {
                return entry
            }
        }

        // Last resort: fuzzy match on normalized names (full-width brackets and colons folded to ASCII).
        val fallbackKeys = rawKeys.map { GameCategoryClassifier.splitGameFolderName(it).first.lowercase(Locale.ROOT).replace(" ", "").replace("（", "(").replace("）", ")").replace("：", ":") }
        // Keys shorter than 2 are ignored, and substring matching needs at least 3 characters on
        // the contained side. This stops very short names from matching almost every entry.
        val matchableKeys = fallbackKeys.filter { it.length >= 2 }
        // ConcurrentHashMap iteration order is not defined, so when several entries match, which
        // one is returned is not fixed. Only entries with a description qualify here.
        for ((key, entry) in pegasusMetadataCache) {
            if (entry.description.isNotBlank()) {
                val normalizedCacheKey = key.replace(" ", "").replace("（", "(").replace("）", ")").replace("：", ":")
                for (lookupKey in matchableKeys) {
                    if (normalizedCacheKey == lookupKey || (lookupKey.length >= 3 && normalizedCacheKey.contains(lookupKey)) || (normalizedCacheKey.length >= 3 && lookupKey.contains(normalizedCacheKey))) {
                        return entry
                    }
                }
            }
        }

        return null
    }

}
