/*
 * Persists the launcher's settings and game grid in one SharedPreferences file, and builds that
 * grid by scanning device storage. Storage roots come from discoverStorageRoots, filtered by the
 * saved scan scope. getCustomRomDirs expands them into candidate folders, where ROM files and
 * per-game media folders are collected, matched to each other and to entries parsed from
 * metadata.pegasus.txt files, and written as GridSlotItem tiles through saveRootSlots. Every grid
 * write passes through normalizeSlots, and every loadRootSlots call rewrites the stored grid, so
 * slot indexes, categories and grid size are recomputed constantly. Volatile fields and concurrent
 * maps cache parsed preferences and metadata, and the setters keep them in step, so stored keys
 * should only be written through these methods.
 */
package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quadatia.launcher3ds.emulator.EmulatorLauncher
import com.quadatia.launcher3ds.model.CustomCategoryItem
import com.quadatia.launcher3ds.model.FriendProfile
import com.quadatia.launcher3ds.model.GameCategory
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GameNoteData
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.MediaLibraryItem
import com.quadatia.launcher3ds.model.NotificationItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.model.ScanStorageScope
import com.quadatia.launcher3ds.model.UpperDisplayMode
import com.quadatia.launcher3ds.parser.RomHeaderParser
import java.io.File
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets

// Reads and writes the launcher's persisted data: root grid slots, folder items,
// the friend profile, game notes and notifications, stored as JSON in shared preferences.
class LauncherRepository(private val context: Context) {
    /**
     * All settings and JSON-encoded lists live in this one private preferences file. Every write
     * below uses apply(), which updates the in-memory preferences at once and writes to disk in
     * the background, so a get right after a set already sees the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("launcher_3ds_prefs", Context.MODE_PRIVATE)
    /**
     * One Gson instance serves every load and save. Generic lists and maps are read with TypeToken
     * subclasses because a plain class token cannot carry element types. Invalid stored JSON makes
     * Gson throw, and each loader catches that and falls back to a default.
     */
    private val gson = Gson()

    /**
     * Maps every lookup form of a metadata entry (path, file name and title, each lowercased and
     * also with spaces removed) to the same PegasusEntry. It is filled only by
     * registerPegasusEntry and nothing in this class removes entries. A later entry with the same
     * key replaces the earlier one.
     */
    private val pegasusMetadataCache = ConcurrentHashMap<String, PegasusEntry>()
    /**
     * Absolute paths of metadata files already handed to the parser. registerPegasusFile checks
     * this set first, so each file is parsed at most once per repository instance, and edits made
     * to a file after that are not picked up. Iterating this synchronized set requires holding its
     * lock, as hasPegasusMetadata and inspectPegasusMetadataForPlatform do.
     */
    private val scannedPegasusFiles: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Last inspection report per normalized platform id. Only reports for a file that was found
     * are stored. forceRefresh bypasses this cache, and clearPegasusInspectionCache, run at the
     * start of scanRomDirectories, empties it.
     */
    private val pegasusInspectionCache = ConcurrentHashMap<String, PegasusFileInspection>()

    /**
     * Built once on first access, which happens in isGameInCategory when a category has no direct
     * or override match, and reused afterwards.
     */
    private val builtInCategoriesMap: Map<String, GameCategory> by lazy { BuiltInCategoriesMapProvider() }

    /**
     * Parses a metadata file and registers its entries in pegasusMetadataCache. Null, missing,
     * non-regular and zero-length files are ignored, and so is any path parsed before.
     */
    fun registerPegasusFile(file: File?) {
        if (file == null || !file.exists() || !file.isFile || file.length() == 0L) return
        val absPath = file.absolutePath
        if (scannedPegasusFiles.contains(absPath)) return
        // The path is recorded before parsing, so a file that throws while being parsed is not
        // tried again either.
        scannedPegasusFiles.add(absPath)

        // Entries are registered in file order, so when two records produce the same lookup key
        // the later record wins.
        val entries = parsePegasusMetadataFile(file)
        for (entry in entries) {
            registerPegasusEntry(entry)
        }
    }

    /**
     * Preference key names. Several constants share one string: KEY_SLOTS and KEY_ROOT_SLOTS are
     * both grid_slots_v2, and KEY_ROM_DIRS and KEY_CUSTOM_ROM_DIRS are both custom_rom_dirs, among
     * others. Methods using either name therefore touch the same stored value. Changing any string
     * makes existing installs read a different key and fall back to defaults.
     */
    companion object {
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

        /**
         * This block repeats values from above under other names. Some methods further down use
         * the literal key strings instead of these constants, for example enabled_platforms_v1 and
         * custom_rom_dirs, so a key change must be made in both places to keep them consistent.
         */
        private const val KEY_CUSTOM_ROM_DIRS = "custom_rom_dirs"
        private const val KEY_MOUNTED_GAME_DIRS = "manual_mounted_game_dirs_v2"
        private const val KEY_CACHED_MEDIA_LIBS = "cached_media_libraries_v3"
        private const val KEY_SPLIT_PREVIEW_ON_SINGLE_SCREEN = "split_preview_single_screen_v2"
        private const val KEY_PEDOMETER_STEPS = "pedometer_steps"
        private const val KEY_CATEGORY_INCLUSIONS_MAP = "category_inclusions_map_v2"
        private const val KEY_CATEGORY_EXCLUSIONS_MAP = "category_exclusions_map_v2"
        private const val KEY_ROOT_SLOTS = "grid_slots_v2"
        private const val KEY_GAME_NOTES_MAP = "game_notes_map"
        private const val KEY_NOTIFICATIONS_LIST = "notifications_list"

        /**
         * Cover file names inside a per-game media folder, in priority order.
         * resolveMediaAssetsForRom takes the first one that exists with a non-zero length, so
         * boxFront.png wins over cover.jpg when both are present, even though the list also holds
         * jpg names.
         */
        private val TOP_COVER_PNG_NAMES = listOf(
            "boxFront.png",
            "boxfront.png",
            "boxFront.jpg",
            "cover.png",
            "cover.jpg",
            "front.png",
            "box.png"
        )

        /**
         * Preview video names in priority order. The first existing non-empty file becomes the
         * tile's videoPath.
         */
        private val TOP_COVER_VIDEO_NAMES = listOf(
            "video.mp4",
            "preview.mp4",
            "snap.mp4",
            "video.webm"
        )

        /**
         * Title logo names, with the same first-match rule as the cover list.
         */
        private val TOP_LOGO_NAMES = listOf(
            "logo.png",
            "wheel.png",
            "marquee.png",
            "title.png"
        )

        /**
         * Banner animation names in priority order. A banner or CGFX file alone never produces a
         * result, because resolveMediaAssetsForRom returns these only when a cover, logo or video
         * was also found.
         */
        private val BANNER_ANIMATION_NAMES = listOf(
            "banner_anim.mp4",
            "banner.mp4",
            "bannerAnimation.mp4",
            "横幅渲染.mp4"
        )

        /**
         * CGFX banner names, checked like the others and stored in the tile's cgfxPath.
         */
        private val CGFX_NAMES = listOf(
            "banner.cgfx",
            "banner_upper.cgfx"
        )
        /**
         * Grid size used by legacyShowcaseSlots. createInitialSlots, normalizeSlots and the
         * compaction in loadRootSlots write the literal 180 instead, which is the same minimum
         * size.
         */
        const val TOTAL_SLOTS = 180
    }

    /**
     * Category override maps, null until first read. The getters hand out the cached map itself,
     * so callers that edit it change the cache immediately, while the stored JSON changes only in
     * the save functions. Volatile makes the reference visible across threads but not the map
     * contents.
     */
    @Volatile private var cachedCategoryInclusions: MutableMap<String, MutableSet<String>>? = null
    @Volatile private var cachedCategoryExclusions: MutableMap<String, MutableSet<String>>? = null

    /**
     * Category list cache. getCustomCategories returns this list object itself, so caller edits
     * land in the cache even before saveCustomCategories writes them.
     */
    @Volatile
    private var cachedCustomCategories: MutableList<CustomCategoryItem>? = null

    /**
     * Normalized enabled platform ids. Only getEnabledPlatforms and saveEnabledPlatforms set this,
     * so writing enabled_platforms_v1 any other way would leave this copy stale.
     */
    @Volatile
    private var cachedEnabledPlatforms: Set<String>? = null

    /**
     * Result of the last findMediaContainerDirs run. findCandidateMediaContainers appends all of
     * these to every candidate list, so a full scan widens every later media search.
     */
    @Volatile
    private var cachedMediaContainers: List<File>? = null

    /**
     * In-memory list of mounted libraries. getDiscoveredMediaLibraries replaces it, and the enable
     * and disable methods patch its isEnabled flags so the list matches preferences without a
     * rebuild.
     */
    @Volatile
    private var cachedMediaLibraries: List<MediaLibraryItem>? = null

    /**
     * Reads a metadata file line by line into PegasusEntry records. A record starts at a game key
     * and ends at a blank line outside a description, at the next game key, or at end of file. A
     * missing or empty file returns an empty list. If an exception occurs midway, the entries
     * committed before it are still returned, because results is declared outside the try block.
     */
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
                // Drops the three BOM bytes. If they stayed, they would decode to U+FEFF at the
                // start of the first line, which trim does not remove, so the first key would not
                // equal game and that record's title would be lost.
                Pair(rawBytes.copyOfRange(3, rawBytes.size), Charsets.UTF_8)
            } else {
                try {
                    // The strict decoder is only a test. With REPORT, malformed or unmappable
                    // input throws instead of being replaced, and the decoded text is thrown away,
                    // so valid UTF-8 is decoded twice: here and again in the String constructor
                    // below.
                    val decoder = Charsets.UTF_8.newDecoder()
                    decoder.onMalformedInput(CodingErrorAction.REPORT)
                    decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
                    decoder.decode(ByteBuffer.wrap(rawBytes))
                    Pair(rawBytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    // Any byte sequence that is not valid UTF-8 is read as GB18030, which also
                    // covers GBK-encoded files. If that charset were unavailable, the exception
                    // would reach the outer catch and the method would return an empty list.
                    Pair(rawBytes, Charset.forName("GB18030"))
                }
            }

            val contentBytes = decodedContent.first
            val charset = decodedContent.second
            // lines() splits on \n, \r\n and \r, so files with any of these line endings parse the
            // same way.
            val lines = String(contentBytes, charset).lines()

            var currentGame = ""
            var currentFile = ""
            var currentDeveloper = ""
            var currentSortBy = ""
            val descLines = mutableListOf<String>()
            var readingDescription = false

            // Emits the current record only when it has a game or a file value, so a block holding
            // just a developer or description is dropped. Description lines are joined with
            // newlines and trimmed, which removes leading and trailing blank lines but keeps blank
            // lines between paragraphs. All fields and the description flag are reset either way.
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
                // Whitespace-only lines land here too, because line is trimmed. Inside a
                // description a blank line is kept as a paragraph break and does not end the
                // record. For example, game: A, description: x, a blank line, then game: B still
                // yields two entries, because the game key commits A.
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
                    // Indented lines are only used to continue a description. Outside a
                    // description they are dropped, even when they look like a key and value.
                    if (readingDescription) {
                        descLines.add(line)
                    }
                    continue
                }

                // A colon at position 0 does not make a key line. Every other unindented line with
                // a colon is treated as a key, so unindented description text that contains a
                // colon ends the description through the unknown-key branch and is itself
                // discarded.
                val colonIndex = rawLine.indexOf(':')
                if (colonIndex > 0) {
                    val key = rawLine.substring(0, colonIndex).trim().lowercase(Locale.ROOT)
                    val value = rawLine.substring(colonIndex + 1).trim()
                    when (key) {
                        "game" -> {
                            // A new game key closes the previous record. A file key that appears
                            // before game in the same block therefore ends up in its own entry,
                            // and the following game starts a fresh one, so records are expected
                            // to begin with game.
                            if (currentGame.isNotBlank() || currentFile.isNotBlank()) {
                                commit()
                            }
                            currentGame = value
                            readingDescription = false
                        }
                        "file" -> {
                            // A repeated file key overwrites the previous value, so only the last
                            // file of a record is kept.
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
                            // Text on the same line as description: starts the description. Later
                            // indented lines and unindented lines without a colon are appended
                            // until another key line appears. Blank lines inside it are kept.
                            readingDescription = true
                            if (value.isNotBlank()) {
                                descLines.add(value)
                            }
                        }
                        else -> {
                            // Any other key stops description collection but leaves the current
                            // record open.
                            readingDescription = false
                        }
                    }
                } else {
                    // An unindented line without a colon only counts inside a description.
                    // Elsewhere it is ignored.
                    if (readingDescription) {
                        descLines.add(line)
                    }
                }
            }
            // Commits the last record when the file does not end with a blank line. If it did end
            // with one, commit here sees empty fields and adds nothing.
            commit()
        } catch (e: Exception) {
            // Read and decode errors are only logged. The caller gets whatever was committed
            // before the failure.
            Log.e("LauncherRepository", "Error parsing Pegasus metadata: ${file.absolutePath}", e)
        }
        return results
    }

    /**
     * Indexes one entry under every key form that findPegasusMetadata may later try. For file
     * Roms/Super Game.3ds the keys are roms/super game.3ds, roms/supergame.3ds, roms/super game,
     * roms/supergame, super game.3ds, supergame.3ds, super game and supergame. A path without a
     * dot keeps its full text as the base key.
     */
    private fun registerPegasusEntry(e: PegasusEntry) {
        if (e.file.isNotBlank()) {
            val filePath = e.file.lowercase(Locale.ROOT).trim()
            pegasusMetadataCache[filePath] = e
            pegasusMetadataCache[filePath.replace(" ", "")] = e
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

            // Also indexed under the first element of splitGameFolderName's pair.
            // findPegasusMetadata and the scanners apply the same transform to folder and file
            // names, so a cleaned title found on disk can reach this entry.
            val parsedGame = GameCategoryClassifier.splitGameFolderName(e.game).first.lowercase(Locale.ROOT).trim()
            pegasusMetadataCache[parsedGame] = e
            pegasusMetadataCache[parsedGame.replace(" ", "")] = e
        }
    }

    /**
     * Looks up an entry in three passes: exact keys against the cache, then the same keys after
     * registering metadata files from all known roots, then a containment match. Each raw key
     * expands into six forms that mirror registerPegasusEntry. The first two passes accept only
     * entries with a description or a developer, and blank raw keys are skipped.
     */
    fun findPegasusMetadata(vararg rawKeys: String): PegasusEntry? {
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
            // Entries with neither a description nor a developer are passed over, so a bare
            // game/file record never ends the search.
            if (entry != null && (entry.description.isNotBlank() || entry.developer.isNotBlank())) {
                return entry
            }
        }

        // Nothing cached yet: scan every known root for a metadata.pegasus.txt and retry.
        val uniqueRoots = linkedSetOf<File>()
        // Reached only on a miss. getActiveStorageRoots and getCustomRomDirs(true) run full
        // storage discovery and many directory listings, so every miss costs disk work. Files
        // already parsed are skipped by registerPegasusFile, but the discovery itself runs again.
        uniqueRoots.addAll(getActiveStorageRoots())
        uniqueRoots.addAll(getCustomRomDirs(includeStorageRoots = true).map { File(it) })
        // A fixed Windows-style path is added as one more root. The exists check skips it wherever
        // it is absent.
        uniqueRoots.add(File("I:\\天马G整合包\\【08】3DS--142G\\3DS media\\3DS"))

        for (root in uniqueRoots) {
            if (!root.exists()) continue
            // A directory root is probed for metadata.pegasus.txt inside it. A root that is itself
            // an existing file is handed to the parser directly.
            val metadataFile = if (root.isDirectory) File(root, "metadata.pegasus.txt") else root
            if (metadataFile.exists() && metadataFile.isFile) {
                registerPegasusFile(metadataFile)
            }
        }

        // Same exact-key pass as before, now run against the enlarged cache.
        for (key in keys) {
            val entry = pegasusMetadataCache[key]
            if (entry != null && (entry.description.isNotBlank() || entry.developer.isNotBlank())) {
                return entry
            }
        }

        // Last resort: fuzzy match on normalized names (full-width brackets and colons folded to ASCII).
        val fallbackKeys = rawKeys.map { GameCategoryClassifier.splitGameFolderName(it).first.lowercase(Locale.ROOT).replace(" ", "").replace("（", "(").replace("）", ")").replace("：", ":") }
        // The fallback keys are built from the raw keys without trimming: reduced to the first
        // element of splitGameFolderName, lowercased, stripped of spaces, with full-width brackets
        // and colon turned into ASCII. Keys shorter than two characters are dropped here.
        val matchableKeys = fallbackKeys.filter { it.length >= 2 }
        // Only entries with a description qualify in this pass. A match is equality, or one string
        // containing the other when the contained one has at least three characters, so lookup
        // zeta matches cache key zetaquest. Among several matches, the first one in
        // ConcurrentHashMap iteration order wins.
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

        // null means no pass found an entry, and callers treat it as no metadata.
        return null
    }


    /**
     * Returns a description for a tile, looking one up only when the tile has none. The lookup
     * keys are the name of the box art's parent folder, the cleaned title, the raw title, the ROM
     * file name and the full ROM path. A matched entry writes its description, and its developer
     * when the tile has none, into the passed tile. This method never saves, so the caller must
     * persist the tile to keep the values.
     */
    fun resolveGameDescription(game: GridSlotItem?): String {
        if (game == null || game.type == PlatformType.EMPTY) return ""
        if (game.description.isNotBlank()) return game.description

        val folderName = if (game.boxArtPath.isNotBlank()) {
            val decoded = java.io.File(game.boxArtPath)
            decoded.parentFile?.name ?: ""
        } else {
            ""
        }
        val fileName = if (game.romPath.isNotBlank()) java.io.File(game.romPath).name else ""

        val title = game.title
        // When the title is blank it falls back to the media folder name. Only the first element
        // of splitGameFolderName's pair is kept.
        val (cleanedTitle, _) = GameCategoryClassifier.splitGameFolderName(title.ifBlank { folderName })

        // Register metadata.pegasus.txt files found in up to five parent directories of the game location
        if (game.boxArtPath.isNotBlank()) {
            // Walks the box art's parent and four more ancestors, five directories in all, and
            // registers any metadata file found. Metadata kept above a media folder tree is
            // therefore in the cache before the lookup.
            var parent = File(game.boxArtPath).parentFile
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
        if (game.romPath.isNotBlank()) {
            // The same five-level walk, starting from the ROM's folder.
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

        // Keys are tried in this order within each pass, so forms of the media folder name come
        // first.
        val pegasusKeys = arrayOf(folderName, cleanedTitle, game.title, fileName, game.romPath)
        val pgEntry = findPegasusMetadata(*pegasusKeys)
        if (pgEntry != null) {
            if (pgEntry.description.isNotBlank()) {
                game.description = pgEntry.description
            }
            if (pgEntry.developer.isNotBlank() && game.developer.isBlank()) {
                game.developer = pgEntry.developer
            }
            // Returns the entry's description even when it is blank, which happens when the match
            // counted only because of the developer. The tile's developer may still have been
            // filled in.
            return pgEntry.description
        }
        return ""
    }

    /**
     * Answers whether any metadata file exists for a platform, without parsing anything. First it
     * checks already parsed paths for the uppercase platform id as a plain substring, so id 3DS
     * matches a path containing /roms/3ds/. Then it probes fixed candidate paths under each active
     * storage root.
     */
    fun hasPegasusMetadata(platformId: String): Boolean {
        val normalized = PlatformCatalog.normalizeId(platformId).uppercase()

        // A Collections.synchronizedSet must be locked by hand while iterating; otherwise a
        // concurrent add could throw ConcurrentModificationException.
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
            // 3DS and NDS get six layouts each, including folder-pack layouts. Any other platform
            // is tried only at roms/<ID> and <ID> under the root, with the id written in
            // uppercase.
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
            // Only existence is tested here. Nothing is registered or parsed.
            paths.any { File(it).exists() }
        }
    }

    /**
     * Builds a diagnostic report for one platform's metadata file. It gathers every parsed file
     * plus fixed candidate paths under the active roots, registering newly found ones, and keeps
     * files whose path mentions the platform. It then picks the most recently modified file and
     * reports its size, detected encoding, parsed entries and first 60 lines of text. The report
     * is cached per platform unless forceRefresh is set.
     */
    fun inspectPegasusMetadataForPlatform(platformId: String, forceRefresh: Boolean = false): PegasusFileInspection {
        val normalized = PlatformCatalog.normalizeId(platformId).uppercase()
        
        if (!forceRefresh) {
            pegasusInspectionCache[normalized]?.let { return it }
        }
        
        // mutableSetOf keeps insertion order, so when no relevant file exists the fallback below
        // picks the first previously parsed file.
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

        // Platform filters are path substrings after uppercasing. NDS also accepts DRASTIC and PS1
        // also accepts PSX. Sorting newest first makes the most recently edited matching file the
        // primary one.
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

        // When no path matches the platform, any existing metadata file is used instead, so the
        // report can show a file from another platform.
        val firstRel = relevantFiles.firstOrNull() ?: existingFiles.firstOrNull()
        if (firstRel != null && firstRel.exists() && firstRel.isFile) {
            // A read failure gives zero bytes. That is reported as 0.0 KB with the UTF-8 label,
            // because an empty array decodes without error.
            val rawBytes = try { firstRel.readBytes() } catch (e: Exception) { ByteArray(0) }
            // Size in KB as a double, shown in MB from 1024 KB upward. For example, 1,572,864
            // bytes is 1536.0 KB and prints 1.50 MB, while 20,480 bytes prints 20.0 KB. Locale.US
            // keeps the decimal point whatever the device locale.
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
                // Repeats the parser's charset detection only to produce a label. The labels are
                // display text, and the preview maps them back by checking for the UTF-8 prefix.
                rawBytes.copyOfRange(3, rawBytes.size) to "UTF-8 (含BOM)"
            } else {
                try {
                    Charsets.UTF_8.newDecoder().apply {
                        onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                        onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    }.decode(java.nio.ByteBuffer.wrap(rawBytes))
                    rawBytes to "UTF-8"
                } catch (e: Exception) {
                    rawBytes to "GB18030 / GBK (Windows天马G)"
                }
            }

            // The file is parsed again from disk rather than from rawBytes, so the entry count and
            // the preview come from separate reads.
            val entries = parsePegasusMetadataFile(firstRel)
            val textPreview = try {
                // Labels that begin with UTF-8 decode as UTF-8, and everything else as GB18030.
                // Only the first 60 lines go into the preview.
                val cs = if (usedEncodingName.startsWith("UTF-8")) Charsets.UTF_8 else Charset.forName("GB18030")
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
            // Only a result for a found file is cached. The not-found result below is rebuilt on
            // every call.
            pegasusInspectionCache[normalized] = inspection
            return inspection
        } else {
            // No file at all: the report carries a suggested path, under the first detected
            // removable root when there is one and otherwise under primary shared storage.
            // getDetectedTfCardPath runs a full storage discovery.
            val tfCardPath = getDetectedTfCardPath()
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
     * Recursively collects and registers metadata files below dir. A child file named
     * metadata.pegasus.txt in any letter case counts, and each subdirectory is also probed
     * directly for the exact name. Hidden entries and Android folders are skipped, and folders
     * named media are probed but not descended into. With maxDepth 0 the children of dir are still
     * examined; the call with -1 returns at once.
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
                    // Each level down lowers maxDepth by one.
                    scanPegasusCandidatesInDir(child, results, maxDepth - 1)
                }
            }
        }
    }

    /**
     * An unknown stored id, such as one no longer in the enum, falls back to BOTH.
     */
    fun getScanStorageScope(): ScanStorageScope {
        val savedId = prefs.getString(KEY_SCAN_STORAGE_SCOPE, ScanStorageScope.BOTH.id) ?: ScanStorageScope.BOTH.id
        return ScanStorageScope.values().find { it.id == savedId } ?: ScanStorageScope.BOTH
    }

    fun setScanStorageScope(value: ScanStorageScope) {
        prefs.edit().putString(KEY_SCAN_STORAGE_SCOPE, value.id).apply()
    }

    /**
     * Disabled library paths exactly as stored; they are not normalized here. Missing, blank or
     * invalid JSON all mean nothing is disabled.
     */
    fun getDisabledMediaLibs(): Set<String> {
        val json = prefs.getString(KEY_DISABLED_MEDIA_LIBS, null)
        if (json.isNullOrBlank()) return emptySet()
        return try {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            gson.fromJson<Set<String>>(json, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Stores a library's enabled flag as membership in the disabled set. Paths are compared with
     * backslashes turned into slashes and lowercased, and the whole set is rewritten in that form
     * on every call.
     */
    fun setMediaLibraryEnabled(path: String, enabled: Boolean) {
        val normalizedTarget = path.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
        val disabled = getDisabledMediaLibs().map { it.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() }.toMutableSet()
        if (enabled) {
            disabled.remove(normalizedTarget)
            // Enabling also drops the library's /3ds and /roms child entries, because
            // scanRomDirectories hides every container whose path starts with a disabled entry.
            disabled.removeIf { it == "$normalizedTarget/3ds" || it == "$normalizedTarget/roms" }
        } else {
            disabled.add(normalizedTarget)
        }
        prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(disabled)).apply()
        
        // Update the cached libraries in memory
        cachedMediaLibraries?.let { list ->
            cachedMediaLibraries = list.map { 
                // The cached list is patched with the same normalized comparison, so the change
                // shows without a rescan.
                val p = it.path.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
                it.copy(isEnabled = !disabled.contains(p))
            }
        }
    }

    fun setAllMediaLibrariesEnabled(enabled: Boolean) {
        if (enabled) {
            prefs.edit().remove(KEY_DISABLED_MEDIA_LIBS).apply()
            cachedMediaLibraries?.let { list -> cachedMediaLibraries = list.map { it.copy(isEnabled = true) } }
        } else {
            // Disabling all writes every mounted directory, normalized, as the new disabled set
            // and replaces any earlier entries. Enabling all simply deletes the key.
            val allPaths = getMountedGameDirectories().map { it.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() }.toSet()
            prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(allPaths)).apply()
            cachedMediaLibraries?.let { list -> cachedMediaLibraries = list.map { it.copy(isEnabled = false) } }
        }
    }
    fun getHideGamesWithoutCover(): Boolean = prefs.getBoolean(KEY_HIDE_GAMES_WITHOUT_COVER, false)
    fun setHideGamesWithoutCover(value: Boolean) = prefs.edit().putBoolean(KEY_HIDE_GAMES_WITHOUT_COVER, value).apply()

    /**
     * Decides whether a tile has usable artwork. Demo tiles, Android apps, folders and badges
     * always pass, and empty slots never do. Game tiles need a box art or icon cache file that
     * exists and is not zero bytes. Each call touches the filesystem.
     */
    fun hasValidCover(slot: GridSlotItem): Boolean {
        if (slot.isDemo) return true
        if (slot.type == PlatformType.EMPTY) return false
        if (slot.type == PlatformType.ANDROID_APP || slot.type == PlatformType.FOLDER || slot.type == PlatformType.BADGE) return true

        if (slot.boxArtPath.isNotBlank() && File(slot.boxArtPath).let { it.exists() && it.length() > 0 }) return true
        if (slot.iconCachePath.isNotBlank() && File(slot.iconCachePath).let { it.exists() && it.length() > 0 }) return true

        return false
    }
    /**
     * Returns the stored list of mounted library roots as a new mutable list; edits to it persist
     * only through saveMountedGameDirectories. When the key is missing or unreadable, the list is
     * built once from the ROM tiles: each ROM path is reduced by extractEmulatorRootDir, roots
     * that contain media or do not exist are skipped, duplicates collapse in first-seen order, and
     * the result is saved. A stored empty list is returned as is, so removing every library does
     * not start this again.
     */
    fun getMountedGameDirectories(): MutableList<String> {
        prefs.getString(KEY_MOUNTED_GAME_DIRS, null)?.let { json ->
            try {
                val type: Type = object : TypeToken<MutableList<String>>() {}.type
                gson.fromJson<MutableList<String>>(json, type)?.let { return it }
            } catch (e: Exception) {
                // Unreadable stored list: rebuild it from the slots below
            }
        }
        // Build the initial list from the emulator root folders of existing ROM slots
        val migrated = linkedSetOf<String>()
        // loadRootSlots rewrites the stored grid as a side effect, so this migration also
        // normalizes the tiles.
        loadRootSlots().forEach { slot ->
            if (slot.isDemo || slot.type == PlatformType.EMPTY || slot.romPath.isBlank()) return@forEach
            val root = extractEmulatorRootDir(slot.romPath)
            if (root.isNotBlank() && !root.lowercase().contains("media") && File(root).exists()) {
                migrated += root
            }
        }
        val initial = migrated.toMutableList()
        saveMountedGameDirectories(initial)
        return initial
    }

    fun saveMountedGameDirectories(dirs: List<String>) {
        prefs.edit().putString(KEY_MOUNTED_GAME_DIRS, gson.toJson(dirs)).apply()
    }

    /**
     * Mounts one library directory and returns how many tiles scanSingleDirectoryAndMerge created
     * or updated. The steps run in this order: add the path to the front of the mounted list
     * unless it is already there ignoring case, clear its disabled entries, remember it as a ROM
     * dir and as the last mounted dir, enable its detected platform, scan, enable the platforms of
     * tiles now inside it, and rebuild the library list. The path is normalized only by turning
     * backslashes into slashes.
     */
    fun addMountedGameDirectory(path: String): Int {
        val normalized = path.replace('\\', '/').trimEnd(*charArrayOf())
        val dirs = getMountedGameDirectories()
        if (dirs.none { it.equals(normalized, ignoreCase = true) }) {
            dirs.add(0, normalized)
            saveMountedGameDirectories(dirs)
        }
        val disabled = getDisabledMediaLibs().toMutableSet()
        disabled.removeIf { it == normalized.replace('\\', '/').trimEnd('/').lowercase() || it == "$normalized/3ds" || it == "$normalized/roms" }
        prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(disabled)).apply()

        addCustomRomDir(normalized)
        setLastMountedMediaDir(normalized)

        // The folder's own platform is enabled before scanning, so its tiles show even if no tile
        // matches in the second pass below.
        val platform = PlatformCatalog.detectPlatform(File(normalized))
        val currentEnabled = getEnabledPlatforms().toMutableSet()
        if (platform.isNotBlank()) {
            currentEnabled.add(platform)
            saveEnabledPlatforms(currentEnabled)
        }

        val added = scanSingleDirectoryAndMerge(File(normalized))

        // A mixed folder can hold games for several platforms. Every platform among the tiles that
        // matchesLibraryPath places in this library is enabled as well.
        val newPlatforms = loadRootSlots()
            .filter { !it.isDemo && it.type != PlatformType.EMPTY && matchesLibraryPath(it, normalized) }
            .map { it.effectivePlatform }
            .filter { it.isNotBlank() }
            .toSet()

        if (newPlatforms.isNotEmpty()) {
            val enabledPlatforms = getEnabledPlatforms().toMutableSet()
            enabledPlatforms.addAll(newPlatforms)
            saveEnabledPlatforms(enabledPlatforms)
        }

        // Called for its side effects. It replaces cachedMediaLibraries and the stored library
        // cache with counts that include the new tiles.
        getDiscoveredMediaLibraries(forceRefresh = true)
        return added
    }

    /**
     * Unmounts a library and empties every non-demo tile that matchesLibraryPath assigns to it.
     * Emptied tiles keep their index and get an empty_<index> id, so the grid does not shift. That
     * function also matches by platform and storage side, so tiles of the same platform outside
     * the folder can be emptied as well.
     */
    fun removeMountedGameDirectory(path: String) {
        val normalized = path.replace('\\', '/').trimEnd(*charArrayOf())
        val dirs = getMountedGameDirectories()
        dirs.removeIf { it.equals(normalized, ignoreCase = true) }
        saveMountedGameDirectories(dirs)

        val disabled = getDisabledMediaLibs().toMutableSet()
        disabled.removeIf { it == normalized.replace('\\', '/').trimEnd('/').lowercase() || it == "$normalized/3ds" || it == "$normalized/roms" }
        prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(disabled)).apply()

        val slots = loadRootSlots()
        var changed = false
        for (i in slots.indices) {
            val slot = slots[i]
            if (slot.isDemo || slot.type == PlatformType.EMPTY) continue
            if (matchesLibraryPath(slot, normalized)) {
                slots[i] = GridSlotItem("empty_$i", i, PlatformType.EMPTY)
                changed = true
            }
        }
        if (changed) saveRootSlots(slots)

        getDiscoveredMediaLibraries(forceRefresh = true)
    }

    /**
     * Clears every mounted library, the disabled set, the custom ROM dirs and the cached library
     * list. It then empties every non-demo occupied tile, including Android apps, folders and
     * badges. The last mounted media dir is not cleared, so getCustomRomDirs still starts with it.
     */
    fun removeAllMountedGameDirectories() {
        saveMountedGameDirectories(emptyList())
        prefs.edit().remove(KEY_DISABLED_MEDIA_LIBS).apply()
        prefs.edit().remove(KEY_CUSTOM_ROM_DIRS).apply()
        prefs.edit().remove(KEY_CACHED_MEDIA_LIBRARIES).apply()
        
        cachedMediaLibraries = emptyList()

        val slots = loadRootSlots()
        for (i in slots.indices) {
            val slot = slots[i]
            if (slot.isDemo || slot.type == PlatformType.EMPTY) continue
            slots[i] = GridSlotItem("empty_$i", i, PlatformType.EMPTY)
        }
        saveRootSlots(slots)
    }

    /**
     * Reduces a name to a comparison key for fuzzy matching. After lowercasing and trimming, the
     * last step removes runs of whitespace, ASCII punctuation (Java's \p{Punct} without Unicode
     * classes), the middle dot, the full-width colon, underscore, hyphen and plus. On its own,
     * that step turns super game: 3d-edition_(jp) into supergame3deditionjp. Full-width brackets
     * are outside that class and stay.
     */
    fun normalizeForFuzzy(text: String): String {
        return text.lowercase()
            .trim()
            .replace("".toRegex(), "")
            .replace("".toRegex(), "")
            .replace("".toRegex(), "")
            .replace("".toRegex(), "")
            .replace("".toRegex(), "")
            .replace("".toRegex(), "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("[\\s\\p{Punct}\u00b7:\uff1a_\\-\\+]+".toRegex(), "")   // strip whitespace and punctuation
    }

    /**
     * Lists folders that may hold per-game media folders for targetDir. targetDir may also be a
     * ROM file, in which case only the parent-based probes find anything. Candidates are: the
     * parent when targetDir is itself one game's media folder, targetDir when it is named media,
     * media subfolders of targetDir and its children, nested <name> media/<name>/media layouts,
     * media-like siblings and their inner folders, and finally every cached container. Only
     * existing directories are returned, in insertion order and without duplicates.
     */
    fun findCandidateMediaContainers(targetDir: File): List<File> {
        val candidates = linkedSetOf<File>()
        if (isSingleGameMediaDir(targetDir)) {
            targetDir.parentFile?.let { candidates.add(it) }
        } else if (targetDir.name.equals("media", ignoreCase = true)) {
            candidates.add(targetDir)
        }
        File(targetDir, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
        targetDir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                if (child.name.lowercase().contains("media") || child.name.equals("media", ignoreCase = true)) {
                    candidates.add(child)
                    File(child, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
                } else {
                    File(child, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
                    // Covers a layout where each platform folder holds <child>
                    // media/<child>/media; for child 3DS that is 3DS/3DS media/3DS/media.
                    val deep = File(child, "${child.name} media/${child.name}/media")
                    if (deep.exists() && deep.isDirectory) candidates.add(deep)
                }
            }
        }
        // Parent-level probes cover libraries whose media sits beside the ROM folder, such as
        // <parent>/media or <parent>/<name> media/<name>/media.
        targetDir.parentFile?.let { parent ->
            File(parent, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "3DS media/3DS/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "3DS media/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "${targetDir.name} media/${targetDir.name}/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "${targetDir.name} media/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            // Siblings whose name contains media are taken whole. Inside them, folders named like
            // targetDir or named media are taken too, each with its own media subfolder.
            parent.listFiles()?.forEach { sibling ->
                if (sibling.isDirectory && sibling.name.lowercase().contains("media")) {
                    candidates.add(sibling)
                    File(sibling, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
                    sibling.listFiles()?.forEach { inner ->
                        if (inner.isDirectory && (inner.name.equals(targetDir.name, ignoreCase = true) || inner.name.equals("media", ignoreCase = true))) {
                            candidates.add(inner)
                            File(inner, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
                        }
                    }
                }
            }
        }
        // Every container found by the last findMediaContainerDirs run is added. After a full scan
        // this list can include media folders from unrelated libraries, and
        // resolveMediaAssetsForRom then scores those as well.
        cachedMediaContainers?.let { cached -> candidates.addAll(cached) }
        // The exists filter runs last, so guessed layouts that are absent drop out here. The
        // LinkedHashSet has already removed duplicates.
        return candidates.filter { it.exists() && it.isDirectory }
    }
    /**
     * Finds cover, logo, video, banner and CGFX files for one ROM. Art placed directly beside the
     * ROM wins. Otherwise child folders of the candidate containers are scored against the ROM
     * name, the metadata title and the cleaned title, and the highest-scoring folder supplies the
     * files. An empty string means that asset was not found.
     */
    fun resolveMediaAssetsForRom(
        romFile: File,
        metaTitle: String,
        productCode: String
    ): ResolvedMediaAssets {
        val romBase = romFile.nameWithoutExtension
        // component1 is the first element of splitGameFolderName's pair, the same value read as
        // .first elsewhere.
        val baseTitle = GameCategoryClassifier.splitGameFolderName(metaTitle.ifBlank { romBase }).component1()

        // Media placed directly next to the ROM takes precedence over media folders.
        val romDir = romFile.parentFile
        // A direct cover beside the ROM ends the search. Only logo.png and video.mp4 from the same
        // folder are added, and banner and CGFX stay empty even if a media folder has them.
        if (romDir != null && romDir.exists()) {
            val directCover = listOf(
                "$romBase.png",
                "$romBase.jpg",
                "$romBase.webp",
                "$baseTitle.png",
                "$baseTitle.jpg",
                "cover.png",
                "cover.jpg",
                "boxFront.png"
            ).map { File(romDir, it) }.firstOrNull { it.exists() && it.length() > 0L }
            if (directCover != null) {
                val directLogo = File(romDir, "logo.png").takeIf { it.exists() && it.length() > 0L }
                val directVideo = File(romDir, "video.mp4").takeIf { it.exists() && it.length() > 0L }
                return ResolvedMediaAssets(
                    boxArtPath = directCover.absolutePath,
                    logoPath = directLogo?.absolutePath.orEmpty(),
                    videoPath = directVideo?.absolutePath.orEmpty()
                )
            }
        }

        val searchRoots = LinkedHashSet(findCandidateMediaContainers(romFile))
        // Blank queries are dropped. Normalized forms shorter than two characters are dropped too,
        // and duplicates are merged, so a title equal to the ROM name is tried only once.
        val fuzzyQueries = listOf(romBase, metaTitle, baseTitle).filter { it.isNotBlank() }
        val normalizedQueries = fuzzyQueries
            .map { normalizeForFuzzy(it) }
            .filter { it.length >= 2 }
            .distinct()
        // Hyphens are removed and the code is lowercased, so a code like ABC-D-EFGH matches a
        // folder whose name contains abcdefgh. Codes shorter than four characters after that are
        // ignored.
        val normalizedProductCode = productCode.replace("-", "").lowercase().trim()

        var bestCandidate: File? = null
        var bestScore = 0
        // Scores per folder: 120 when the name contains the product code; 110 when the raw name
        // equals a query ignoring case; 100 when the normalized name equals a normalized query; 80
        // plus the length of the contained string when one normalized string contains the other
        // and both have at least three characters. A folder's score is the highest of these.
        for (searchRoot in searchRoots) {
            val candidates = searchRoot.listFiles() ?: continue
            for (child in candidates) {
                if (!child.isDirectory) continue
                val dirName = child.name
                val normalizedDir = normalizeForFuzzy(dirName)
                var score = 0

                if (normalizedProductCode.length >= 4) {
                    val rawDir = dirName.lowercase()
                    if (rawDir.contains(normalizedProductCode) || normalizedDir.contains(normalizedProductCode)) {
                        score = maxOf(score, 120)
                    }
                }

                // Example: the normalized query starquest against folder Star Quest (EU),
                // normalized starquesteu. The folder contains the query, so the score is 80 + 9 =
                // 89. A folder that normalizes to starquest scores 100 instead and leaves this
                // loop early.
                normalizedDir.let { normalizedDirName ->
                    for (query in normalizedQueries) {
                        if (query == normalizedDirName) {
                            score = maxOf(score, 100)
                            break
                        }
                        if (query.length >= 3 && normalizedDirName.length >= 3) {
                            if (query.contains(normalizedDirName)) {
                                score = maxOf(score, 80 + normalizedDirName.length)
                            } else if (normalizedDirName.contains(query)) {
                                score = maxOf(score, 80 + query.length)
                            }
                        }
                    }
                }

                // An exact folder name, ignoring case, scores 110. That is above the normalized
                // match and triggers the early exit below.
                for (query in fuzzyQueries) {
                    if (dirName.equals(query, ignoreCase = true)) {
                        score = maxOf(score, 110)
                        break
                    }
                }

                // Only a strictly higher score replaces the best, so among equal scores the first
                // folder listed wins. File.listFiles guarantees no order, so ties can resolve
                // differently on different devices.
                if (score > bestScore) {
                    bestScore = score
                    bestCandidate = child
                    // A score of 110 or more, meaning an exact name or a product-code hit, stops
                    // both loops. A 120 product-code folder later in the listing then cannot
                    // replace an earlier 110.
                    if (bestScore >= 110) {
                        break
                    }
                }
            }
            if (bestScore >= 110) {
                break
            }
        }

        val mediaDir = bestCandidate
        // No folder scored above zero, so an empty result is returned.
        if (mediaDir == null || !mediaDir.exists()) return ResolvedMediaAssets()

        // Each asset type takes the first name from its companion list that exists with a non-zero
        // size.
        val pngCover = TOP_COVER_PNG_NAMES.firstNotNullOfOrNull { name ->
            File(mediaDir, name).takeIf { it.exists() && it.length() > 0L }
        }
        val logo = TOP_LOGO_NAMES.firstNotNullOfOrNull { name ->
            File(mediaDir, name).takeIf { it.exists() && it.length() > 0L }
        }
        val video = TOP_COVER_VIDEO_NAMES.firstNotNullOfOrNull { name ->
            File(mediaDir, name).takeIf { it.exists() && it.length() > 0L }
        }
        val bannerAnimation = BANNER_ANIMATION_NAMES.firstNotNullOfOrNull { name ->
            File(mediaDir, name).takeIf { it.exists() && it.length() > 0L }
        }
        val cgfx = CGFX_NAMES.firstNotNullOfOrNull { name ->
            File(mediaDir, name).takeIf { it.exists() && it.length() > 0L }
        }

        // The folder counts only if it yields a cover, logo or video. Banner and CGFX are carried
        // along but cannot make a match on their own.
        return if (pngCover != null || logo != null || video != null) {
            ResolvedMediaAssets(
                boxArtPath = pngCover?.absolutePath.orEmpty(),
                logoPath = logo?.absolutePath.orEmpty(),
                videoPath = video?.absolutePath.orEmpty(),
                bannerAnimationPath = bannerAnimation?.absolutePath.orEmpty(),
                cgfxPath = cgfx?.absolutePath.orEmpty()
            )
        } else {
            ResolvedMediaAssets()
        }
    }

    /**
     * Refills missing artwork for every ROM tile whose ROM file still exists. A path counts as
     * missing when it is blank or points at a deleted file. Cover, logo, video and icon are
     * replaced only when missing, and banner and CGFX only when blank. Returns the number of tiles
     * changed and, if any changed, saves once at the end.
     */
    fun rematchAllMissingCovers(): Int {
        val slots = loadRootSlots()
        var updatedCount = 0
        for (slot in slots) {
            if (slot.isDemo || slot.type == PlatformType.EMPTY || slot.romPath.isBlank()) continue
            val romFile = File(slot.romPath)
            if (!romFile.exists()) continue

            val needsCoverRematch = slot.boxArtPath.isBlank() || !File(slot.boxArtPath).exists()
            val needsLogoRematch = slot.logoPath.isBlank() || !File(slot.logoPath).exists()
            val needsVideoRematch = slot.videoPath.isBlank() || !File(slot.videoPath).exists()
            val needsIconRematch = slot.iconCachePath.isBlank() || !File(slot.iconCachePath).exists()
            // Tiles with all four assets present skip the header parse and the media search, which
            // are the costly steps.
            if (!needsCoverRematch && !needsLogoRematch && !needsVideoRematch && !needsIconRematch) continue

            // RomHeaderParser's result supplies the title, product code and icon cache path used
            // below. The header is parsed again on every rematch.
            val refreshedMeta = RomHeaderParser.parseRomFile(context, romFile)
            val resolvedAssets = resolveMediaAssetsForRom(romFile, refreshedMeta.title, refreshedMeta.productCode)

            var changed = false
            if (needsCoverRematch) {
                // Cover priority: a resolved media cover, then the icon extracted from the ROM
                // header if that file exists. When neither exists, the old path is left unchanged.
                val resolvedCover = when {
                    resolvedAssets.boxArtPath.isNotBlank() -> resolvedAssets.boxArtPath
                    refreshedMeta.iconCachePath.isNotBlank() && File(refreshedMeta.iconCachePath).exists() -> refreshedMeta.iconCachePath
                    else -> ""
                }
                if (resolvedCover.isNotBlank()) {
                    slot.boxArtPath = resolvedCover
                    changed = true
                }
            }
            if (needsIconRematch && refreshedMeta.iconCachePath.isNotBlank() && File(refreshedMeta.iconCachePath).exists()) {
                slot.iconCachePath = refreshedMeta.iconCachePath
                changed = true
            }
            if (needsLogoRematch && resolvedAssets.logoPath.isNotBlank()) {
                slot.logoPath = resolvedAssets.logoPath
                changed = true
            }
            if (needsVideoRematch && resolvedAssets.videoPath.isNotBlank()) {
                slot.videoPath = resolvedAssets.videoPath
                changed = true
            }
            // Banner and CGFX are filled whenever they are blank, even on tiles whose other assets
            // are complete. They do not count toward needing a rematch.
            if (resolvedAssets.bannerAnimationPath.isNotBlank() && slot.bannerAnimationPath.isBlank()) {
                slot.bannerAnimationPath = resolvedAssets.bannerAnimationPath
                changed = true
            }
            if (resolvedAssets.cgfxPath.isNotBlank() && slot.cgfxPath.isBlank()) {
                slot.cgfxPath = resolvedAssets.cgfxPath
                changed = true
            }
            if (changed) updatedCount++
        }

        if (updatedCount > 0) {
            saveRootSlots(slots)
        }
        return updatedCount
    }

    /**
     * Quét một thư mục đơn lẻ và gộp các ROM cùng thư mục media tìm được vào các ô gốc.
     * Quét mở rộng tối đa 4 cấp thư mục bên dưới để dò tìm ROM và tựa game.
     */
    fun scanSingleDirectoryAndMerge(dir: File): Int {
        // Returns 0 without touching the grid for a missing path or a non-directory. The count
        // returned includes tiles updated with identical values, because every match increments
        // it.
        if (!dir.exists() || !dir.isDirectory) return 0

        // 1. Find media containers near the selected directory
        val mediaContainers = findCandidateMediaContainers(dir)

        // 2. Collect local ROM files down to 4 levels deep
        val collectedRoms = mutableSetOf<File>()
        // collectRomFiles keeps files whose lowercased extension is in this set and that are
        // larger than 1024 bytes.
        val targetExts = setOf("", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "")
        // Depth 4 covers files in dir and in folders up to four levels below it.
        collectRomFiles(dir, targetExts, collectedRoms, maxDepth = 4)

        // 3. Look for ROM subfolders beside the selected directory (like a "Roms" directory sibling)
        dir.parentFile?.let { parent ->
            val romsDir = listOf(File(parent, "roms"), File(parent, "Roms"), File(parent, ""))
            // ROM folders beside the selected directory are searched to the same depth, for
            // layouts where media and ROMs are sibling folders.
            romsDir.forEach { rd ->
                if (rd.exists() && rd.isDirectory) {
                    collectRomFiles(rd, targetExts, collectedRoms, maxDepth = 4)
                }
            }
        }

        val romList = collectedRoms.toList()
        // Three lookup indexes over the collected ROMs: lowercased base name, cleaned title
        // without spaces, and fuzzy key. A later ROM with the same key replaces the earlier one,
        // so with duplicate names the last file collected wins.
        val romByName = HashMap<String, File>()
        val romByTitle = HashMap<String, File>()
        val romByFuzzy = HashMap<String, File>()
        for (rom in romList) {
            val name = rom.nameWithoutExtension.trim()
            romByName[name.lowercase()] = rom
            val (title, _) = GameCategoryClassifier.splitGameFolderName(name)
            romByTitle[title.lowercase().replace(" ", "")] = rom
            val fuzzy = normalizeForFuzzy(name)
            if (fuzzy.isNotBlank()) {
                romByFuzzy[fuzzy] = rom
            }
        }
        // Pairs each ROM with its fuzzy key for the containment fallback in step 5. The key is
        // found by scanning romByFuzzy for the file, a linear search per ROM. When another ROM
        // took over the same key, the key is recomputed from the file name.
        val romFuzzyPairs = romList.map { file ->
            file to (romByFuzzy.entries.firstOrNull { it.value == file }?.key ?: normalizeForFuzzy(file.nameWithoutExtension))
        }

        // 4. Resolve each media folder as a candidate standalone game card.
        val derivedMediaItems = mutableMapOf<String, MediaGameItem>()
        // The walk starts at the container itself, so the container and its four nearest ancestors
        // are probed for metadata files before titles are matched.
        for (container in mediaContainers) {
            var ancestor: File? = container
            var depth = 0
            while (ancestor != null && depth < 5) {
                val metaFile = File(ancestor, "metadata.pegasus.txt")
                if (metaFile.exists() && metaFile.isFile) {
                    registerPegasusFile(metaFile)
                }
                ancestor = ancestor.parentFile
                depth++
            }
            // Platform comes from the container path, or else from the normalized container name.
            val containerPlatformId = PlatformCatalog.detectPlatform(container)
                .ifBlank { PlatformCatalog.normalizeId(container.name) }
                .ifBlank { "" }

            // Only direct children that look like one game's media folder become candidates, keyed
            // by lowercased trimmed name. putIfAbsent keeps the folder from the first container
            // when two containers hold the same name.
            container.listFiles()?.forEach { child ->
                if (isSingleGameMediaDir(child)) {
                    val platformId = PlatformCatalog.detectPlatformFromPath(child.absolutePath).ifBlank { containerPlatformId }
                    val key = child.name.trim().lowercase()
                    derivedMediaItems.putIfAbsent(key, MediaGameItem(child.name.trim(), child, platformId))
                }
            }
        }

        var updatedCount = 0
        val loadedSlots = loadRootSlots()

        // 5. Match ROM files to derived media-backed cards first.
        val mediaBackedRomPaths = mutableSetOf<String>()
        // Step 5: each media folder becomes a tile or updates one, and gets a ROM when one can be
        // matched.
        derivedMediaItems.values.forEach { item ->
            val matchName = item.folderName.trim()
            val mediaDir = item.mediaDir
            val platformIdStr = item.platformId
            val platformTypeStr = if (platformIdStr == "") PlatformType.NDS else PlatformType.N3DS

            // The same asset priority as the companion lists, written out per asset type. The
            // first existing non-empty file wins.
            val boxFront = listOf(
                File(mediaDir, "boxFront.png"),
                File(mediaDir, "boxfront.png"),
                File(mediaDir, "boxFront.jpg"),
                File(mediaDir, "cover.png"),
                File(mediaDir, "cover.jpg"),
                File(mediaDir, "front.png"),
                File(mediaDir, "box.png")
            ).firstOrNull { it.exists() && it.length() > 0 }

            val logoPath = listOf(
                File(mediaDir, "logo.png"),
                File(mediaDir, "wheel.png"),
                File(mediaDir, "marquee.png"),
                File(mediaDir, "title.png")
            ).firstOrNull { it.exists() && it.length() > 0 }

            val videoPath = listOf(
                File(mediaDir, "video.mp4"),
                File(mediaDir, "preview.mp4"),
                File(mediaDir, "snap.mp4"),
                File(mediaDir, "")
            ).firstOrNull { it.exists() && it.length() > 0 }

            val animatedPath = listOf(
                File(mediaDir, "banner_anim.mp4"),
                File(mediaDir, "banner.mp4"),
                File(mediaDir, "bannerAnimation.mp4"),
                File(mediaDir, "")
            ).firstOrNull { it.exists() && it.length() > 0 }

            val cgfxPath = listOf(
                File(mediaDir, "banner.cgfx"),
                File(mediaDir, "banner_upper.cgfx")
            ).firstOrNull { it.exists() && it.length() > 0 }

            val pair = GameCategoryClassifier.splitGameFolderName(matchName)
            val basicTitle = pair.first
            val titleCompact = basicTitle.lowercase().replace(" ", "")

            val lowerBasic = matchName.lowercase()
            val compactName = lowerBasic.replace(" ", "")
            val fuzzyMatchName = normalizeForFuzzy(matchName)

            // ROM match order: exact lowercased folder name, compact cleaned title, fuzzy key,
            // then the file named in the folder's metadata entry, then a fuzzy containment test
            // that needs three characters on both sides.
            val directRomFile = listOf(
                romByName[lowerBasic],
                romByTitle[titleCompact],
                romByFuzzy[fuzzyMatchName]
            ).firstOrNull { it != null }

            // This metadata lookup reads the cache directly, without findPegasusMetadata's disk
            // scan. It uses the entry's file field to find a ROM by base name, compact name or
            // exact file name.
            val folderMetadata = pegasusMetadataCache[lowerBasic]
                ?: pegasusMetadataCache[titleCompact]
                ?: pegasusMetadataCache[compactName]
            val pegasusRomFile = folderMetadata?.file?.takeIf { it.isNotBlank() }?.let { fileRef ->
                val fileBase = File(fileRef).nameWithoutExtension.lowercase()
                romByName[fileBase]
                    ?: romByTitle[fileBase.replace(" ", "")]
                    ?: romList.firstOrNull { it.name.equals(File(fileRef).name, ignoreCase = true) }
            }

            val matchedRomFile = directRomFile
                ?: pegasusRomFile
                ?: romFuzzyPairs.firstOrNull { (_, fuzzyRom) ->
                    fuzzyRom.length >= 3 && fuzzyMatchName.length >= 3 && (fuzzyRom.contains(fuzzyMatchName) || fuzzyMatchName.contains(fuzzyRom))
                }?.first

            val romPathVal = matchedRomFile?.absolutePath ?: ""
            // Matched ROM paths are recorded in normalized form so that step 6 does not give the
            // same ROM a second tile without media.
            if (romPathVal.isNotBlank()) {
                mediaBackedRomPaths.add(romPathVal.replace('\\', '/').trimEnd(*charArrayOf()).lowercase())
            }

            // The full lookup, which can trigger a storage scan on a miss, supplies the
            // description and developer.
            val metadata = findPegasusMetadata(matchName, basicTitle, compactName, titleCompact, romPathVal, matchedRomFile?.name ?: "")
            val pegasusDescription = metadata?.description ?: ""
            val pegasusDeveloper = metadata?.developer ?: ""

            val mappedBoxArtPath = boxFront?.absolutePath ?: ""
            val mappedLogoPath = logoPath?.absolutePath ?: ""
            val mappedVideoPath = videoPath?.absolutePath ?: ""
            val mappedAnimatedPath = animatedPath?.absolutePath ?: ""
            val mappedCgfxPath = cgfxPath?.absolutePath ?: ""

            val metaDefault = GameCategoryClassifier.inferPublisherAndColor(basicTitle)
            val defaultPublisher = metaDefault.first
            val defaultColor = metaDefault.second

            // An existing tile is reused when its title equals the cleaned title ignoring case,
            // its ROM path equals the matched one, or its box art is this folder's cover. Only
            // non-blank new values are written, so a rescan never clears art or text already on
            // the tile.
            val slotIndex = loadedSlots.indexOfFirst {
                it.type != PlatformType.EMPTY && !it.isDemo && (it.title.equals(basicTitle, ignoreCase = true) || (romPathVal.isNotBlank() && it.romPath.equals(romPathVal, ignoreCase = true)) || (mappedBoxArtPath.isNotBlank() && it.boxArtPath.equals(mappedBoxArtPath, ignoreCase = true)))
            }

            if (slotIndex >= 0) {
                val slot = loadedSlots[slotIndex]
                if (mappedBoxArtPath.isNotBlank()) slot.boxArtPath = mappedBoxArtPath
                if (mappedLogoPath.isNotBlank()) slot.logoPath = mappedLogoPath
                if (mappedVideoPath.isNotBlank()) slot.videoPath = mappedVideoPath
                if (mappedAnimatedPath.isNotBlank()) slot.bannerAnimationPath = mappedAnimatedPath
                if (mappedCgfxPath.isNotBlank()) slot.cgfxPath = mappedCgfxPath
                if (romPathVal.isNotBlank()) slot.romPath = romPathVal
                if (pegasusDescription.isNotBlank()) slot.description = pegasusDescription
                if (pegasusDeveloper.isNotBlank()) slot.developer = pegasusDeveloper
                updatedCount++
            } else {
                // The first empty slot is reused. If the grid is full, a new empty slot is
                // appended and filled, growing the list by one; saveRootSlots later sizes the grid
                // to max(180, last occupied index + 12).
                val emptyIndex = loadedSlots.indexOfFirst { it.type == PlatformType.EMPTY }.let { index ->
                    if (index >= 0) index
                    else {
                        val newIdx = loadedSlots.size
                        loadedSlots.add(GridSlotItem(id = "empty_$newIdx", slotIndex = newIdx, type = PlatformType.EMPTY))
                        newIdx
                    }
                }

                // The id is a name-based (type 3) UUID of the folder name, so rescanning the same
                // folder always gives the same id. Folders with the same name in different
                // libraries also share it.
                val matchedId = "media_${UUID.nameUUIDFromBytes(matchName.toByteArray(Charsets.UTF_8))}"
                // productCode records whether a ROM was found: the platform id followed by
                // -ROM-READY or -MEDIA-PACK.
                val newSlot = GridSlotItem(
                    id = matchedId,
                    slotIndex = emptyIndex,
                    type = platformTypeStr,
                    platformId = platformIdStr,
                    title = basicTitle,
                    subtitle = pair.second + "" + (PlatformCatalog.getById(platformIdStr)?.name ?: defaultPublisher),
                    publisher = pegasusDeveloper.takeIf { it.isNotBlank() } ?: defaultPublisher,
                    developer = pegasusDeveloper,
                    description = pegasusDescription,
                    productCode = platformIdStr + (if (romPathVal.isNotBlank()) "-ROM-READY" else "-MEDIA-PACK"),
                    romPath = romPathVal,
                    boxArtPath = mappedBoxArtPath,
                    logoPath = mappedLogoPath,
                    videoPath = mappedVideoPath,
                    bannerAnimationPath = mappedAnimatedPath,
                    cgfxPath = mappedCgfxPath,
                    primaryColor = defaultColor,
                    secondaryColor = -1,
                    isDemo = false,
                ).apply {
                    // Classified after construction, because classifyCategory reads the finished
                    // item.
                    categoryId = GameCategoryClassifier.classifyCategory(this).id
                }
                // Overwrites the chosen empty slot and keeps that slot's index as the tile's
                // slotIndex.
                loadedSlots[emptyIndex] = newSlot
                updatedCount++
            }
        }

        // 6. Fallback: give every remaining ROM its own tile, or refresh the tile that already holds it.
        val unmatchedRoms = romList.filter { rom ->
            val normalizedRom = rom.absolutePath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
            normalizedRom !in mediaBackedRomPaths
        }

        // Step 6: ROMs that got no media-backed tile in this scan. A ROM already on a tile
        // elsewhere in the grid is refreshed there, and any other ROM gets a new tile.
        for (rom in unmatchedRoms) {
            val normalizedRomPath = rom.absolutePath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
            // Matched by ROM path with backslashes turned into slashes and lowercased on both
            // sides.
            val existingSlot = loadedSlots.firstOrNull {
                it.type != PlatformType.EMPTY && !it.isDemo && it.romPath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() == normalizedRomPath
            }

            val emptyIndex = loadedSlots.indexOfFirst { it.type == PlatformType.EMPTY }.let { index ->
                if (index >= 0) index
                else {
                    val newIdx = loadedSlots.size
                    loadedSlots.add(GridSlotItem(id = "empty_$newIdx", slotIndex = newIdx, type = PlatformType.EMPTY))
                    newIdx
                }
            }

            val defaultPlatformId = PlatformCatalog.detectPlatform(rom)
                .ifBlank { PlatformCatalog.detectPlatformFromPath(rom.parentFile?.absolutePath ?: "") }
                .ifBlank { "" }
            val defaultPlatformType = if (defaultPlatformId == "") PlatformType.NDS else PlatformType.N3DS
            // The ROM header is parsed for every remaining ROM, which reads each file. The title
            // falls back to the file name when the header gives none.
            val fallbackMeta = RomHeaderParser.parseRomFile(context, rom)
            val fallbackTitle = fallbackMeta.title.ifBlank { rom.nameWithoutExtension }
            val fallbackPair = GameCategoryClassifier.splitGameFolderName(fallbackTitle)
            val storedTitle = fallbackPair.first
            val storedSubtitle = fallbackPair.second
            val colorPair = GameCategoryClassifier.inferPublisherAndColor(storedTitle)
            val colorPublisher = colorPair.first
            val defaultColor = colorPair.second
            val resolvedMedia = resolveMediaAssetsForRom(rom, fallbackMeta.title, fallbackMeta.productCode)
            // Box art priority: the resolved media cover, then the header icon if its file exists,
            // else the blank resolved path.
            val mappedBoxArt = resolvedMedia.boxArtPath.takeIf { it.isNotBlank() }
                ?: fallbackMeta.iconCachePath.takeIf { it.isNotBlank() && File(it).exists() }
                ?: resolvedMedia.boxArtPath
            val mappedLogoArt = resolvedMedia.logoPath
            val mappedVideoArt = resolvedMedia.videoPath
            val mappedBannerAnim = resolvedMedia.bannerAnimationPath
            val mappedCgfx = resolvedMedia.cgfxPath
            // Built-in artwork is chosen by keywords in the title and file name, and a new tile
            // always stores it, even when real box art was found.
            val (builtInArtId, builtInArtPath) = matchBuiltInArtwork(storedTitle + " " + rom.nameWithoutExtension, defaultPlatformType)
            val coverMetadata = findPegasusMetadata(rom.nameWithoutExtension, storedTitle, rom.absolutePath, rom.name)
            val coverDescription = coverMetadata?.description ?: ""
            val coverDeveloper = coverMetadata?.developer ?: ""

            // An existing tile takes each new value only when it is non-blank. Text from the
            // metadata file overwrites what was there.
            if (existingSlot != null) {
                if (!mappedBoxArt.isNullOrBlank()) existingSlot.boxArtPath = mappedBoxArt
                if (!fallbackMeta.iconCachePath.isNullOrBlank()) existingSlot.iconCachePath = fallbackMeta.iconCachePath
                if (!mappedLogoArt.isNullOrBlank()) existingSlot.logoPath = mappedLogoArt
                if (!mappedVideoArt.isNullOrBlank()) existingSlot.videoPath = mappedVideoArt
                if (!mappedBannerAnim.isNullOrBlank()) existingSlot.bannerAnimationPath = mappedBannerAnim
                if (!mappedCgfx.isNullOrBlank()) existingSlot.cgfxPath = mappedCgfx
                if (coverDescription.isNotBlank()) existingSlot.description = coverDescription
                if (coverDeveloper.isNotBlank()) existingSlot.developer = coverDeveloper
                updatedCount++
            } else {
                // A random id, so a ROM that loses its tile and is scanned again gets a different
                // id. ROMs that still have a tile are found above by path instead.
                val newId = "" + UUID.randomUUID()
                // Publisher order: metadata developer first. Otherwise the header publisher is
                // used, except that when it equals the literal compared here and the inferred
                // publisher differs from the other literal, the publisher inferred from the title
                // is used. The primary color comes from the header unless it is 0.
                val newSlot = GridSlotItem(
                    id = newId,
                    slotIndex = emptyIndex,
                    type = defaultPlatformType,
                    platformId = defaultPlatformId,
                    title = storedTitle,
                    subtitle = fallbackMeta.subtitle.ifBlank { storedSubtitle + "" + (PlatformCatalog.getById(defaultPlatformId)?.name ?: colorPublisher) },
                    publisher = coverDeveloper.takeIf { it.isNotBlank() }
                        ?: if (fallbackMeta.publisher == "Nintendo" && colorPublisher != "Nintendo 3DS") colorPublisher else fallbackMeta.publisher,
                    developer = coverDeveloper,
                    description = coverDescription,
                    productCode = fallbackMeta.productCode.ifBlank { defaultPlatformId + "" },
                    romPath = rom.absolutePath,
                    boxArtPath = mappedBoxArt,
                    logoPath = mappedLogoArt,
                    videoPath = mappedVideoArt,
                    bannerAnimationPath = mappedBannerAnim,
                    cgfxPath = mappedCgfx,
                    iconCachePath = fallbackMeta.iconCachePath,
                    assetIconName = builtInArtId,
                    assetPreviewName = builtInArtPath,
                    primaryColor = fallbackMeta.primaryColor.takeIf { it != 0 } ?: defaultColor,
                    secondaryColor = -1,
                    isDemo = false,
                ).apply {
                    categoryId = GameCategoryClassifier.classifyCategory(this).id
                }
                loadedSlots[emptyIndex] = newSlot
                updatedCount++
            }
        }

        // Saves once, and only when a tile was created or touched. The normalized write then fixes
        // indexes and grid size.
        if (updatedCount > 0) {
            saveRootSlots(loadedSlots)
        }
        return updatedCount
    }
    // ─── اختيار المنصات المطلوبة ───────────────────────────────────────────────
    fun getEnabledPlatforms(): Set<String> {
        // The default is the single platform 3DS whenever the key is missing, blank or unreadable
        // or holds an empty set. This default is cached but not saved. Stored ids are normalized
        // on read.
        cachedEnabledPlatforms?.let { return it }
        val jsonStr = prefs.getString("enabled_platforms_v1", null)
        val list = if (!jsonStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Set<String>>() {}.type
                val parsed: Set<String>? = gson.fromJson(jsonStr, type)
                if (parsed.isNullOrEmpty()) setOf("3DS") else parsed.map { PlatformCatalog.normalizeId(it) }.toSet()
            } catch (e: Exception) {
                setOf("3DS")
            }
        } else {
            setOf("3DS")
        }
        cachedEnabledPlatforms = list
        return list
    }

    /**
     * Ids are normalized before both the cache and the stored JSON are replaced, so ids that
     * normalize to the same value collapse into one.
     */
    fun saveEnabledPlatforms(platforms: Set<String>) {
        val normalized = platforms.map { PlatformCatalog.normalizeId(it) }.toSet()
        cachedEnabledPlatforms = normalized
        prefs.edit().putString("enabled_platforms_v1", gson.toJson(normalized)).apply()
    }

    /**
     * Only inspection reports are cleared. Parsed metadata entries and the set of parsed files
     * stay, so unchanged files are not parsed again.
     */
    fun clearPegasusInspectionCache() {
        pegasusInspectionCache.clear()
    }

    // ─── تعيين محاكي مفضل لكل منصة على حدة (Platform-Specific Emulator Routing) ────
    fun getPlatformEmulator(platformId: String): String {
        // Each candidate is checked with EmulatorLauncher.isPackageInstalled, so a saved choice
        // that was uninstalled is passed over rather than returned. The 3DS and NDS default
        // getters read preferences again on each use.
        val normalizedId = PlatformCatalog.normalizeId(platformId)
        
        // 1. إذا خصص المستخدم محاكياً خاصاً لهذه منصة استخدمه (بشرط أنه مثبت)
        val map = getPlatformEmulatorMap()
        if (map.containsKey(normalizedId)) {
            val pkg = map[normalizedId] ?: ""
            if (pkg.isNotBlank() && EmulatorLauncher.isPackageInstalled(context.packageManager, pkg)) {
                return pkg
            }
        }
        
        // 2. المحاكي الافتراضي المحفوظ لمنصتي 3DS و NDS (بشرط أنه مثبت)
        if (normalizedId == "3DS" && getDefault3dsEmulatorPkg().isNotBlank() && 
            EmulatorLauncher.isPackageInstalled(context.packageManager, getDefault3dsEmulatorPkg())) {
            return getDefault3dsEmulatorPkg()
        }
        if (normalizedId == "NDS" && getDefaultNdsEmulatorPkg().isNotBlank() && 
            EmulatorLauncher.isPackageInstalled(context.packageManager, getDefaultNdsEmulatorPkg())) {
            return getDefaultNdsEmulatorPkg()
        }

        // 3. على حسب معايير البحث المتخصصة للمنصة ابحث عن أي محاكي يدعمها مثبت في الجهاز
        val detected = EmulatorLauncher.findInstalledEmulatorForPlatform(context, normalizedId)
        // A detected emulator is saved as the default only for 3DS and NDS. Other platforms run
        // detection again on every call.
        if (detected.isNotBlank()) {
            if (normalizedId == "3DS") setDefault3dsEmulatorPkg(detected)
            if (normalizedId == "NDS") setDefaultNdsEmulatorPkg(detected)
            return detected
        }
        
        // 4. عند عدم وجود محاكي مثبت أعد الحزمة الافتراضية المعرّفة للمنصة
        return PlatformCatalog.getById(normalizedId)?.defaultEmulatorPkg ?: ""
    }

    /**
     * Stores the choice even if the package is not installed; getPlatformEmulator skips it until
     * it is. For 3DS and NDS the platform default is overwritten too, so both routes agree.
     */
    fun setPlatformEmulator(platformId: String, pkg: String) {
        val normalizedId = PlatformCatalog.normalizeId(platformId)
        val map = getPlatformEmulatorMap().toMutableMap()
        map[normalizedId] = pkg
        prefs.edit().putString("platform_emulators_map_v1", gson.toJson(map)).apply()
        
        if (normalizedId == "3DS") setDefault3dsEmulatorPkg(pkg)
        if (normalizedId == "NDS") setDefaultNdsEmulatorPkg(pkg)
    }

    /**
     * Read from preferences on every call, with no cache. Missing or invalid JSON gives an empty
     * map.
     */
    fun getPlatformEmulatorMap(): Map<String, String> {
        val jsonStr = prefs.getString("platform_emulators_map_v1", null) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson<Map<String, String>>(jsonStr, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // ─── إعدادات الشاشة العلوية والوضع الأمامي المفضل ──────────────────────────
    fun getShowUpperBoxart(): Boolean = prefs.getBoolean("show_upper_boxart_v1", true)
    /**
     * setUpperDisplayMode also rewrites these two flags, so a value set here lasts only until the
     * next mode change.
     */
    fun setShowUpperBoxart(value: Boolean) = prefs.edit().putBoolean("show_upper_boxart_v1", value).apply()

    fun getShowUpperLogo(): Boolean = prefs.getBoolean("show_upper_logo_v2", true)
    fun setShowUpperLogo(value: Boolean) = prefs.edit().putBoolean("show_upper_logo_v2", value).apply()

    /**
     * Stored ids in the range 0 until the number of modes are handed to fromId. The -1 default and
     * any out-of-range value give BOXART_3D.
     */
    fun getUpperDisplayMode(): UpperDisplayMode {
        val id = prefs.getInt("upper_display_mode_v3", -1)
        if (id in 0 until UpperDisplayMode.entries.size) {
            return UpperDisplayMode.fromId(id)
        }
        // الوضع الافتراضي عند غياب قيمة محفوظة صالحة
        return UpperDisplayMode.BOXART_3D
    }

    /**
     * Writes the mode and both display flags in one edit. Box art shows for BOXART_3D and
     * DUAL_HYBRID, and the logo shows for every mode except BOXART_3D and CINEMA_PURE.
     */
    fun setUpperDisplayMode(mode: UpperDisplayMode) {
        prefs.edit()
            .putInt("upper_display_mode_v3", mode.modeId)
            .putBoolean("show_upper_boxart_v1", mode == UpperDisplayMode.BOXART_3D || mode == UpperDisplayMode.DUAL_HYBRID)
            .putBoolean("show_upper_logo_v2", mode != UpperDisplayMode.BOXART_3D && mode != UpperDisplayMode.CINEMA_PURE)
            .apply()
    }

    fun cycleNextUpperDisplayMode(): UpperDisplayMode {
        val current = getUpperDisplayMode()
        // Steps by ordinal and wraps around, so the last mode is followed by the first. For
        // example, with four modes, ordinal 3 gives (3 + 1) % 4 = 0.
        val nextId = (current.ordinal + 1) % UpperDisplayMode.entries.size
        val next = UpperDisplayMode.entries[nextId]
        setUpperDisplayMode(next)
        return next
    }
    
    fun getSubscreenCompanionEnabled(): Boolean = prefs.getBoolean("key_subscreen_companion_enabled", true)
    fun setSubscreenCompanionEnabled(value: Boolean) = prefs.edit().putBoolean("key_subscreen_companion_enabled", value).apply()

    // ─── إعدادات تأثيرات الفلتر (Visual Filters Options) ────────────
    fun getSubscreenRetroFilterEnabled(): Boolean = prefs.getBoolean("subscreen_retro_filter_enabled", true)
    fun setSubscreenRetroFilterEnabled(value: Boolean) = prefs.edit().putBoolean("subscreen_retro_filter_enabled", value).apply()

    fun getSubscreenRetroFilterType(): String = prefs.getString("subscreen_retro_filter_type", "LCD_3X") ?: "LCD_3X"
    fun setSubscreenRetroFilterType(value: String) = prefs.edit().putString("subscreen_retro_filter_type", value).apply()

    /**
     * Opacity is clamped to 10..80 on both read and write, so a stored 5 reads as 10 and a
     * requested 95 is saved as 80.
     */
    fun getSubscreenRetroFilterOpacity(): Int = prefs.getInt("subscreen_retro_filter_opacity", 20).coerceIn(10, 80)
    fun setSubscreenRetroFilterOpacity(value: Int) = prefs.edit().putInt("subscreen_retro_filter_opacity", value.coerceIn(10, 80)).apply()

    fun getMainScreenRetroFilterEnabled(): Boolean = prefs.getBoolean("main_screen_retro_filter_enabled", false)
    fun setMainScreenRetroFilterEnabled(value: Boolean) = prefs.edit().putBoolean("main_screen_retro_filter_enabled", value).apply()

    fun getMainScreenRetroFilterType(): String = prefs.getString("main_screen_retro_filter_type", "LCD_3X") ?: "LCD_3X"
    fun setMainScreenRetroFilterType(value: String) = prefs.edit().putString("main_screen_retro_filter_type", value).apply()

    fun getMainScreenRetroFilterOpacity(): Int = prefs.getInt("main_screen_retro_filter_opacity", 20).coerceIn(10, 80)
    fun setMainScreenRetroFilterOpacity(value: Int) = prefs.edit().putInt("main_screen_retro_filter_opacity", value.coerceIn(10, 80)).apply()

    fun getMainScreenRetroFilterAuto2D(): Boolean = prefs.getBoolean("main_screen_retro_filter_auto_2d", true)
    fun setMainScreenRetroFilterAuto2D(value: Boolean) = prefs.edit().putBoolean("main_screen_retro_filter_auto_2d", value).apply()

    // ─── إعدادات العرض الذكي والعشوائي والشاشة العلوية الأمامية ─────────────────
    fun getAutoRandomIntervalSec(): Int = prefs.getInt("auto_random_interval_sec", 10).coerceIn(3, 120)
    /**
     * Seconds between random picks, clamped to 3..120 when saved and again when read. The default
     * is 10.
     */
    fun setAutoRandomIntervalSec(value: Int) = prefs.edit().putInt("auto_random_interval_sec", value.coerceIn(3, 120)).apply()

    fun getVideoFilterId(): String = prefs.getString("upper_video_filter_id", "none") ?: "none"
    fun setVideoFilterId(value: String) = prefs.edit().putString("upper_video_filter_id", value).apply()

    // ─── التصنيف الحالي ────────────────────────────────────────
    fun getCurrentCategoryId(): String {
        return prefs.getString("current_category_id", GameCategory.ALL.id) ?: GameCategory.ALL.id
    }

    fun setCurrentCategoryId(value: String) {
        prefs.edit().putString("current_category_id", value).apply()
    }

    // ─── مزامنة وترتيب مخصص للتصنيفات (Dynamic Custom Category Engine) ───────────
    fun getCustomCategories(): MutableList<CustomCategoryItem> {
        // Returns the cached list object itself, already normalized.
        cachedCustomCategories?.let { return it }
        val jsonStr = prefs.getString("custom_categories_list_v2", null)
        val list = if (!jsonStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<MutableList<CustomCategoryItem>>() {}.type
                gson.fromJson<MutableList<CustomCategoryItem>>(jsonStr, type)?.takeIf { it.isNotEmpty() }
                    ?: CustomCategoryItem.defaultCategories().toMutableList()
            } catch (e: Exception) {
                CustomCategoryItem.defaultCategories().toMutableList()
            }
        } else {
            CustomCategoryItem.defaultCategories().toMutableList()
        }
        // تأكيد وجود التصنيف الأساسي 'الكل' على رأس القائمة دائماً لا يمكن حذفه
        val all = list.find { it.id == "all" } ?: CustomCategoryItem.fromGameCategory(GameCategory.ALL, 0)
        // Removes every all entry and reinserts the first one found, or a new one built from
        // GameCategory.ALL, at index 0, so duplicates collapse into one. sortOrder is then
        // renumbered 0..n-1. None of this is saved on read.
        list.removeAll { it.id == "all" }
        list.add(0, all)
        // مزامنة الترقيم التصاعدي
        list.forEachIndexed { index, item -> item.sortOrder = index }
        cachedCustomCategories = list
        return list
    }

    /**
     * Applies the same normalization as getCustomCategories and replaces the cache before writing.
     * The caller's list is copied, but its items are shared, so their sortOrder values change in
     * place.
     */
    fun saveCustomCategories(categories: List<CustomCategoryItem>) {
        val list = categories.toMutableList()
        val all = list.find { it.id == "all" } ?: CustomCategoryItem.fromGameCategory(GameCategory.ALL, 0)
        list.removeAll { it.id == "all" }
        list.add(0, all)
        list.forEachIndexed { index, item -> item.sortOrder = index }
        cachedCustomCategories = list
        prefs.edit().putString("custom_categories_list_v2", gson.toJson(list)).apply()
    }

    /**
     * Adds a user category at the end and saves. The id is cat_ plus the first eight characters of
     * a random UUID. Names longer than five characters are cut to four for the short name, so
     * Adventure becomes Adve while Racer keeps all five.
     */
    fun addCustomCategory(
        displayName: String,
        isSeries: Boolean,
        symbol: String = "🏷️",
        color: Int = Color.parseColor("#0284C7")
    ): CustomCategoryItem {
        val list = getCustomCategories()
        val id = "cat_" + UUID.randomUUID().toString().take(8)
        val shortName = if (displayName.length > 5) displayName.take(4) else displayName
        val newCat = CustomCategoryItem(
            id = id,
            displayName = displayName,
            shortName = shortName,
            englishTag = if (isSeries) "SERIES" else "GENRE",
            accentColor = color,
            badgeSymbol = symbol,
            isBuiltIn = false,
            isSeries = isSeries,
            sortOrder = list.size
        )
        list.add(newCat)
        saveCustomCategories(list)
        return newCat
    }

    fun updateCustomCategory(id: String, displayName: String, isSeries: Boolean, symbol: String, color: Int) {
        val list = getCustomCategories()
        val target = list.find { it.id == id } ?: return
        target.displayName = displayName
        // Same short-name rule as addCustomCategory. An unknown id returns before anything is
        // saved.
        target.shortName = if (displayName.length > 5) displayName.take(4) else displayName
        target.isSeries = isSeries
        target.badgeSymbol = symbol
        target.accentColor = color
        saveCustomCategories(list)
    }

    fun deleteCustomCategory(id: String): Boolean {
        val list = getCustomCategories()
        // Returns false when the id is absent, built-in or "all"; nothing is written in that case.
        val removed = list.removeAll(DeleteCustomCategoryPredicate(id)) // لا يمكن حذف التصنيف الأساسي "الكل"
        // list is the cached list, so a removal is already visible in the cache before the save.
        if (removed) {
            saveCustomCategories(list)
        }
        return removed
    }

    fun moveCategoryUp(index: Int): Boolean {
        val list = getCustomCategories()
        // Index 1 cannot move up because index 0 is always all, so valid indexes are 2 through
        // size-1. With five categories, moving index 2 up puts it at 1 and moves the former index
        // 1 to 2.
        if (index <= 1 || index >= list.size) return false // لا يمكن نقل "الكل"
        val item = list.removeAt(index)
        list.add(index - 1, item)
        saveCustomCategories(list)
        return true
    }

    fun moveCategoryDown(index: Int): Boolean {
        val list = getCustomCategories()
        // Valid indexes are 1 through size-2. Index 0 is all, and the last item has nowhere to go.
        if (index <= 0 || index >= list.size - 1) return false // لا يمكن نقل "الكل" ولا خفض آخر عنصر
        val item = list.removeAt(index)
        list.add(index + 1, item)
        saveCustomCategories(list)
        return true
    }

    /**
     * Only the category list is reset. Inclusion and exclusion overrides stay keyed by their old
     * category ids.
     */
    fun resetCategoriesToDefault() {
        saveCustomCategories(CustomCategoryItem.defaultCategories().toMutableList())
    }
    /**
     * Manual category overrides: category id mapped to identifiers, which are ROM paths, tile ids
     * and lowercased titles as added by addGameToCategory. Invalid JSON yields an empty map that
     * is cached, so the unreadable stored value stays ignored until the next save replaces it.
     */
    fun getCategoryInclusionsMap(): MutableMap<String, MutableSet<String>> {
        val cached = cachedCategoryInclusions
        if (cached != null) return cached
        val json = prefs.getString(KEY_CATEGORY_INCLUSIONS_MAP, null)
        val map = mutableMapOf<String, MutableSet<String>>()
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, Set<String>>>() {}.type
                val parsed = gson.fromJson<Map<String, Set<String>>>(json, type)
                parsed?.forEach { (k, v) -> map[k] = v.toMutableSet() }
            } catch (_: Exception) { }
        }
        cachedCategoryInclusions = map
        return map
    }

    /**
     * Mirror of getCategoryInclusionsMap for exclusions, with the same caching and fallback rules.
     */
    fun getCategoryExclusionsMap(): MutableMap<String, MutableSet<String>> {
        val cached = cachedCategoryExclusions
        if (cached != null) return cached
        val json = prefs.getString(KEY_CATEGORY_EXCLUSIONS_MAP, null)
        val map = mutableMapOf<String, MutableSet<String>>()
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, Set<String>>>() {}.type
                val parsed = gson.fromJson<Map<String, Set<String>>>(json, type)
                parsed?.forEach { (k, v) -> map[k] = v.toMutableSet() }
            } catch (_: Exception) { }
        }
        cachedCategoryExclusions = map
        return map
    }

    /**
     * The cache gets new sets for every category, so later edits to the argument's sets do not
     * reach it. The JSON is written from the argument.
     */
    private fun saveCategoryInclusionsMap(map: Map<String, Set<String>>) {
        cachedCategoryInclusions = map.mapValues { it.value.toMutableSet() }.toMutableMap()
        prefs.edit().putString(KEY_CATEGORY_INCLUSIONS_MAP, gson.toJson(map)).apply()
    }

    private fun saveCategoryExclusionsMap(map: Map<String, Set<String>>) {
        cachedCategoryExclusions = map.mapValues { it.value.toMutableSet() }.toMutableMap()
        prefs.edit().putString(KEY_CATEGORY_EXCLUSIONS_MAP, gson.toJson(map)).apply()
    }

    /**
     * Stable key for category overrides: the ROM path with backslashes turned into slashes,
     * trailing slashes removed and lowercased, so C:\Games\A.3DS becomes c:/games/a.3ds. Tiles
     * without a ROM fall back to their id.
     */
    fun getGameIdentifier(slot: GridSlotItem): String {
        return if (slot.romPath.isNotBlank()) {
            slot.romPath.replace('\\', '/').trimEnd('/').lowercase()
        } else {
            slot.id
        }
    }

    /**
     * Decides membership in this order: all or blank always matches; a manual inclusion matches; a
     * manual exclusion refuses; then the tile's stored categoryId; then, for a built-in category
     * other than ALL, whatever GameCategoryClassifier.resolveCategoryId returns. Overrides compare
     * the path identifier, the tile id and the lowercased title, so an override also applies to
     * every tile with the same title.
     */
    fun isGameInCategory(catId: String, slot: GridSlotItem): Boolean {
        if (catId == "all" || catId.isBlank()) return true

        val inclusions = getCategoryInclusionsMap()[catId]
        val exclusions = getCategoryExclusionsMap()[catId]

        if (!inclusions.isNullOrEmpty() || !exclusions.isNullOrEmpty()) {
            val identifier = getGameIdentifier(slot)
            // Explicitly manually allowed
            if (inclusions != null) {
                if (inclusions.contains(identifier) || inclusions.contains(slot.id)) return true
                if (slot.title.isNotBlank() && inclusions.contains(slot.title.lowercase())) return true
            }
            // Explicitly manually banned (note: inclusions takes priority if both exist)
            if (exclusions != null) {
                if (exclusions.contains(identifier) || exclusions.contains(slot.id)) return false
                if (slot.title.isNotBlank() && exclusions.contains(slot.title.lowercase())) return false
            }
        }

        if (slot.categoryId.equals(catId, ignoreCase = true)) return true

        val builtIn = builtInCategoriesMap[catId]
        return if (builtIn != null && builtIn != GameCategory.ALL) {
            GameCategoryClassifier.resolveCategoryId(slot) == catId
        } else {
            false
        }
    }

    /**
     * Makes a tile always appear in a category by adding its path identifier, id and lowercased
     * title to the inclusions. all and blank ids are ignored.
     */
    fun addGameToCategory(catId: String, slot: GridSlotItem) {
        if (catId == "all" || catId.isBlank()) return
        val identifier = getGameIdentifier(slot)

        // 1. Explicitly add to Inclusions so it is ALWAYS assigned to this category
        val inclusions = getCategoryInclusionsMap()
        inclusions.getOrPut(catId) { mutableSetOf() }.apply {
            add(identifier)
            add(slot.id)
            if (slot.title.isNotBlank()) add(slot.title.lowercase())
        }
        saveCategoryInclusionsMap(inclusions)

        // 2. Make sure it is NOT banned (Exclusions)
        val exclusions = getCategoryExclusionsMap()
        // Exclusions are saved only when the category already had an exclusion set.
        exclusions[catId]?.let {
            it.remove(identifier)
            it.remove(slot.id)
            if (slot.title.isNotBlank()) it.remove(slot.title.lowercase())
            saveCategoryExclusionsMap(exclusions)
        }
    }

    /**
     * Makes a tile never appear in a category: its identifiers leave the inclusions and join the
     * exclusions.
     */
    fun removeGameFromCategory(catId: String, slot: GridSlotItem) {
        if (catId == "all" || catId.isBlank()) return
        val identifier = getGameIdentifier(slot)

        // 1. Make sure it is NOT explicitly allowed (Inclusions)
        val inclusions = getCategoryInclusionsMap()
        inclusions[catId]?.let {
            it.remove(identifier)
            it.remove(slot.id)
            if (slot.title.isNotBlank()) it.remove(slot.title.lowercase())
            saveCategoryInclusionsMap(inclusions)
        }

        // 2. Explicitly add to Exclusions so it is ALWAYS banned from this category
        val exclusions = getCategoryExclusionsMap()
        exclusions.getOrPut(catId) { mutableSetOf() }.apply {
            add(identifier)
            add(slot.id)
            if (slot.title.isNotBlank()) add(slot.title.lowercase())
        }
        saveCategoryExclusionsMap(exclusions)

        // Also clear the direct category mapping
        if (slot.categoryId.equals(catId, ignoreCase = true)) {
            // Clears the category on the passed tile and on the stored copy with the same id.
            // saveRootSlots recomputes categoryId through resolveCategoryId for every occupied
            // tile, so the stored value becomes whatever that returns; the exclusion set is what
            // keeps the tile out.
            slot.categoryId = ""
            val slots = loadRootSlots()
            slots.find { it.id == slot.id }?.let {
                it.categoryId = ""
                saveRootSlots(slots)
            }
        }
    }

    fun getLastMountedMediaDir(): String {
        return prefs.getString(KEY_LAST_MOUNTED_MEDIA_DIR, "") ?: ""
    }

    fun setLastMountedMediaDir(value: String) {
        prefs.edit().putString(KEY_LAST_MOUNTED_MEDIA_DIR, value).apply()
    }

    fun getThemeId(): String {
        return prefs.getString(KEY_THEME_ID, "basic_white") ?: "basic_white"
    }

    fun setThemeId(value: String) {
        prefs.edit().putString(KEY_THEME_ID, value).apply()
    }

    fun getGridRows(): Int {
        // Grid rows are clamped to 1..6, with a default of 2.
        return prefs.getInt(KEY_GRID_ROWS, 2).coerceIn(1, 6)
    }

    fun setGridRows(value: Int) {
        prefs.edit().putInt(KEY_GRID_ROWS, value.coerceIn(1, 6)).apply()
    }

    fun getSwapScreens(): Boolean {
        return prefs.getBoolean(KEY_SWAP_SCREENS, false)
    }

    fun setSwapScreens(value: Boolean) {
        prefs.edit().putBoolean(KEY_SWAP_SCREENS, value).apply()
    }

    fun getSplitPreviewOnSingleScreen(): Boolean {
        return prefs.getBoolean(KEY_SPLIT_PREVIEW_ON_SINGLE_SCREEN, false)
    }

    fun setSplitPreviewOnSingleScreen(value: Boolean) {
        prefs.edit().putBoolean(KEY_SPLIT_PREVIEW_ON_SINGLE_SCREEN, value).apply()
    }

    /**
     * Volume percent, clamped to 0..100, with a default of 100.
     */
    fun getSfxVolume(): Int {
        return prefs.getInt(KEY_SFX_VOLUME, 100).coerceIn(0, 100)
    }

    fun setSfxVolume(value: Int) {
        prefs.edit().putInt(KEY_SFX_VOLUME, value.coerceIn(0, 100)).apply()
    }

    fun getSfxEnabled(): Boolean {
        return prefs.getBoolean(KEY_SFX_ENABLED, true)
    }

    fun setSfxEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_SFX_ENABLED, value).apply()
    }

    fun getBgmEnabled(): Boolean {
        return prefs.getBoolean(KEY_BGM_ENABLED, true)
    }

    fun setBgmEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_BGM_ENABLED, value).apply()
    }

    fun getCustomBgmPath(): String {
        return prefs.getString(KEY_CUSTOM_BGM_PATH, "") ?: ""
    }

    fun setCustomBgmPath(value: String) {
        prefs.edit().putString(KEY_CUSTOM_BGM_PATH, value).apply()
    }

    fun getDefault3dsEmulatorPkg(): String {
        return prefs.getString(KEY_DEFAULT_3DS_EMU, "") ?: ""
    }

    fun setDefault3dsEmulatorPkg(value: String) {
        prefs.edit().putString(KEY_DEFAULT_3DS_EMU, value).apply()
    }

    fun getDefaultNdsEmulatorPkg(): String {
        return prefs.getString(KEY_DEFAULT_NDS_EMU, "") ?: ""
    }

    fun setDefaultNdsEmulatorPkg(value: String) {
        prefs.edit().putString(KEY_DEFAULT_NDS_EMU, value).apply()
    }

    /**
     * Coins are clamped to 0..300 on read and write, with a default of 128.
     */
    fun getPlayCoins(): Int {
        return prefs.getInt(KEY_PLAY_COINS, 128).coerceIn(0, 300)
    }

    fun setPlayCoins(value: Int) {
        prefs.edit().putInt(KEY_PLAY_COINS, value.coerceIn(0, 300)).apply()
    }

    /**
     * The default is 3650 steps. Only writes are clamped, to a minimum of 0; a stored value is
     * returned as is.
     */
    fun getStepsCount(): Int {
        return prefs.getInt(KEY_PEDOMETER_STEPS, 3650)
    }

    fun setStepsCount(value: Int) {
        prefs.edit().putInt(KEY_PEDOMETER_STEPS, value.coerceAtLeast(0)).apply()
    }


    /**
     * Loads the grid and rewrites it on every call. Null entries are dropped, blank filters become
     * AUTO, and known placeholder tiles become empty at their position. If any demo,
     * emulator-folder or badge tile is present, the grid is compacted; otherwise it keeps its
     * layout. Platform and category are recomputed for occupied tiles, and the result is saved and
     * returned. Missing, blank, empty or unreadable data produces 180 empty slots, which are saved
     * too.
     */
    fun loadRootSlots(): MutableList<GridSlotItem> {
        val json = prefs.getString(KEY_ROOT_SLOTS, null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<GridSlotItem?>>() {}.type
                val fromJson: List<GridSlotItem?> = gson.fromJson(json, type)
                if (fromJson.isNotEmpty()) {
                    val itemsList = fromJson.filterNotNull() // 去除潜在的 null 项

                    // 为现有 GridSlotItem 补齐各项筛镜默认参数
                    itemsList.forEach {
                        // Values that are missing or blank in stored data are set to AUTO.
                        if (it.customMainRetroFilter.isNullOrBlank()) {
                            it.customMainRetroFilter = "AUTO"
                        }
                    }

                    // Replaced tiles are the showcase id, any ROM path starting with i:, and
                    // titles containing the fixed phrase whose ROM file is missing. The index used
                    // is the position in the list after nulls were dropped.
                    val cleanedItems = itemsList.mapIndexed { index, item ->
                        if (item.id == "showcase_3ds_mario_3d_land" ||
                            item.romPath.startsWith("i:", ignoreCase = true) ||
                            (item.title.contains("马里奥 3D大陆", ignoreCase = true) && !File(item.romPath).exists())
                        ) {
                            // 将该占位符所在位置清空为 EMPTY 空位
                            GridSlotItem(id = "empty_$index", slotIndex = index, type = PlatformType.EMPTY)
                        } else {
                            item
                        }
                    }

                    // 存在 demo 预设项时，移除全部演示占位符并重新紧凑排列
                    val hasDemo = cleanedItems.any {
                        // The presence of demo content, the emulator folder or the badge tile
                        // triggers compaction.
                        it.isDemo ||
                        it.id == "folder_emulators" ||
                        it.id == "badge_slot_qblock"
                    }
                    
                    val filteredSlots = if (!hasDemo) {
                        cleanedItems.toMutableList()
                    } else {
                        // 过滤掉演示预设项、空位与 Android 应用
                        val realApps = cleanedItems.filter { 
                            // Compaction keeps only real tiles: not demo, not empty, not Android
                            // apps and not the two reserved ids. Installed-app tiles are dropped
                            // too.
                            !it.isDemo && 
                            it.type != PlatformType.EMPTY && 
                            it.type != PlatformType.ANDROID_APP && 
                            it.id != "folder_emulators" && 
                            it.id != "badge_slot_qblock" 
                        }
                        
                        // 动态调整网格容量：总长度等于 max(180, 真实 App 数量 + 12)
                        val requiredTotal = max(180, realApps.size + 12)
                        // Grid size is max(180, real tiles + 12), so 3 real tiles give 180 slots
                        // and 200 give 212. Kept tiles are copied into slots 0..n-1 in their old
                        // order, closing every gap; tiles at 5, 40 and 90 move to 0, 1 and 2.
                        val compactSlots = MutableList(requiredTotal) { index ->
                            GridSlotItem(id = "empty_$index", slotIndex = index, type = PlatformType.EMPTY)
                        }
                        
                        // 紧凑排列保留的项目，消除间隙
                        realApps.forEachIndexed { newIndex, sourceItem ->
                            val copiedItem = sourceItem.copy(slotIndex = newIndex)
                            // Copies get platformId from effectivePlatform, a filter default and a
                            // resolved category.
                            copiedItem.platformId = copiedItem.effectivePlatform
                            // 为真实应用补齐各项筛镜默认参数
                            if (copiedItem.customMainRetroFilter.isNullOrBlank()) {
                                copiedItem.customMainRetroFilter = "AUTO"
                            }
                            copiedItem.categoryId = GameCategoryClassifier.resolveCategoryId(copiedItem)
                            compactSlots[newIndex] = copiedItem
                        }
                        compactSlots
                    }

                    // Runs on both paths, so platform and category of every occupied game tile are
                    // recomputed at each load. Folders and badges keep theirs.
                    filteredSlots.forEach {
                        if (it.type != PlatformType.EMPTY && it.type != PlatformType.FOLDER && it.type != PlatformType.BADGE) {
                            it.platformId = it.effectivePlatform
                            it.categoryId = GameCategoryClassifier.resolveCategoryId(it)
                        }
                    }

                    // Saving here means the stored grid holds the cleaned, normalized form from
                    // the first load on.
                    saveRootSlots(filteredSlots)
                    return filteredSlots
                }
            } catch (e: Exception) {
                // A parse failure falls through to a fresh empty grid, which replaces the stored
                // data.
                Log.e("LauncherRepository", "Error deserializing root slots, fallback to initial slots", e)
            }
        }
        val initialSlots = createInitialSlots()
        saveRootSlots(initialSlots)
        return initialSlots
    }

    /**
     * Every grid write goes through normalizeSlots, which places tiles by slotIndex and resizes
     * the grid.
     */
    fun saveRootSlots(slots: List<GridSlotItem>) {
        val normalized = normalizeSlots(slots)
        prefs.edit().putString(KEY_ROOT_SLOTS, gson.toJson(normalized)).apply()
    }

    /**
     * Folder contents are stored as a flat list with no slot normalization; only the filter
     * default is filled in. Missing or invalid data gives an empty list.
     */
    fun loadFolderItems(): List<GridSlotItem> {
        val json = prefs.getString(KEY_FOLDER_ITEMS, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<List<GridSlotItem>>() {}.type
            val items: List<GridSlotItem> = gson.fromJson(json, type) ?: mutableListOf()
            // 补齐各项筛镜默认参数
            items.forEach {
                if (it.customMainRetroFilter.isNullOrBlank()) {
                    it.customMainRetroFilter = "AUTO"
                }
            }
            items
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun saveFolderItems(items: List<GridSlotItem>) {
        prefs.edit().putString(KEY_FOLDER_ITEMS, gson.toJson(items)).apply()
    }

    /**
     * A missing or unreadable profile yields a default FriendProfile, which is not saved.
     */
    fun loadFriendProfile(): FriendProfile {
        val json = prefs.getString(KEY_FRIEND_PROFILE, null) ?: return FriendProfile()
        return try {
            gson.fromJson(json, FriendProfile::class.java) ?: FriendProfile()
        } catch (e: Exception) {
            FriendProfile()
        }
    }

    fun saveFriendProfile(profile: FriendProfile) {
        prefs.edit().putString(KEY_FRIEND_PROFILE, gson.toJson(profile)).apply()
    }

    /**
     * Reads the whole notes map for a single lookup. An unknown id yields a new note that is not
     * saved until saveGameNote is called.
     */
    fun loadGameNote(gameId: String, gameTitle: String): GameNoteData {
        val allNotes = loadAllGameNotes()
        return allNotes[gameId] ?: GameNoteData(gameId = gameId, gameTitle = gameTitle)
    }

    fun saveGameNote(note: GameNoteData) {
        val allNotes = loadAllGameNotes()
        // Sets updatedAt on the caller's object, replaces the entry in a freshly loaded map, then
        // writes the whole map.
        note.updatedAt = System.currentTimeMillis()
        allNotes[note.gameId] = note
        prefs.edit().putString(KEY_GAME_NOTES_MAP, gson.toJson(allNotes)).apply()
    }

    private fun loadAllGameNotes(): MutableMap<String, GameNoteData> {
        val json = prefs.getString(KEY_GAME_NOTES_MAP, null) ?: return mutableMapOf()
        return try {
            val type = object : TypeToken<MutableMap<String, GameNoteData>>() {}.type
            gson.fromJson(json, type) ?: mutableMapOf()
        } catch (e: Exception) {
            mutableMapOf()
        }
    }

    /**
     * Returns the stored notifications. When the list is missing, empty or unreadable, it returns
     * two welcome notifications stamped with the current local time and saves them. Saving an
     * empty list therefore brings the two defaults back on the next load.
     */
    fun loadNotifications(): MutableList<NotificationItem> {
        val json = prefs.getString(KEY_NOTIFICATIONS_LIST, null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<MutableList<NotificationItem>>() {}.type
                val list: MutableList<NotificationItem> = gson.fromJson(json, type)
                if (!list.isNullOrEmpty()) return list
            } catch (_: Exception) {}
        }
        // Initialize with default notifications
        val now = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date())
        val defaultNotifs = mutableListOf(
            NotificationItem(
                id = "notif_welcome",
                title = "欢迎使用 Nintendo 3DS 双屏桌面！",
                sender = "Nintendo 3DS 系统中心",
                dateStr = now,
                body = "• 上屏为无界沉浸状态栏与 3D 实机游戏预览舞台，下屏为触控卡带网格与五大 3DS 系统图标。\n• 点击下屏左上角「HOME菜单设置」可切换 6 款 3DS 主题、扫描本地 .3ds/.cia/.nds 游戏 ROM、一键互换上下屏映射！",
                isSpotPass = true
            ),
            NotificationItem(
                id = "notif_streetpass",
                title = "【擦肩通信】恭喜遇见双屏掌机玩家！",
                sender = "擦肩 Mii 广场",
                dateStr = now,
                body = "绿灯亮起！您已获得 128 枚 3DS 游戏币，可在下屏顶栏「Miiverse 与徽章」中将马力欧、塞尔达、精灵球等徽章装饰到桌面空白卡槽上。",
                isSpotPass = false
            )
        )
        saveNotifications(defaultNotifs)
        return defaultNotifs
    }

    fun saveNotifications(list: List<NotificationItem>) {
        prefs.edit().putString(KEY_NOTIFICATIONS_LIST, gson.toJson(list)).apply()
    }

    /**
     * New notifications go first and only the 30 newest are kept, so with 30 stored, adding one
     * drops the oldest.
     */
    fun addNotification(title: String, sender: String, body: String, isSpotPass: Boolean = true) {
        val list = loadNotifications()
        val newItem = NotificationItem(
            id = UUID.randomUUID().toString(),
            title = title,
            sender = sender,
            dateStr = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date()),
            body = body,
            isSpotPass = isSpotPass,
            isRead = false
        )
        list.add(0, newItem) // Add to top
        // Keep only the latest 30 notifications
        saveNotifications(list.take(30))
    }


    // ============ 存储发现 ============

    fun discoverStorageRoots(): List<File> {
        // Gathers possible storage roots from several sources, each in its own try block so one
        // failure does not stop the rest. The LinkedHashSet removes only equal File paths, so two
        // spellings of one place, such as /sdcard and /storage/emulated/0, both stay. The result
        // keeps only existing directories, in discovery order.
        val roots = LinkedHashSet<File>()

        try {
            val external = Environment.getExternalStorageDirectory()
            if (external != null) {
                roots.add(external)
            }
        } catch (e: Exception) {}

        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (storageManager != null) {
                val volumes = storageManager.storageVolumes
                for (volume in volumes) {
                    // On API 30 and later, StorageVolume.getDirectory gives the mount path. Older
                    // versions call getPath by reflection, and any reflection failure skips that
                    // volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val dir = volume.directory
                        if (dir != null && dir.exists()) {
                            roots.add(dir)
                        }
                    } else {
                        try {
                            val methodGetPath = volume.javaClass.getMethod("getPath")
                            val path = methodGetPath.invoke(volume) as? String
                            if (path != null) {
                                val file = File(path)
                                if (file.exists()) {
                                    roots.add(file)
                                }
                            }
                        } catch (e: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {}

        // SECONDARY_STORAGE may list several mount points separated by colons.
        try {
            val secondaryStorages = System.getenv("SECONDARY_STORAGE")
            if (secondaryStorages != null) {
                val storages = secondaryStorages.split(":")
                for (storage in storages) {
                    val path = storage.trim()
                    val file = File(path)
                    if (file.exists()) {
                        roots.add(file)
                    }
                }
            }

            val externalStorage = System.getenv("EXTERNAL_STORAGE")
            if (externalStorage != null) {
                val path = externalStorage.trim()
                val file = File(path)
                if (file.exists()) {
                    roots.add(file)
                }
            }
        } catch (e: Exception) {}

        try {
            val externalFilesDirs = context.getExternalFilesDirs(null)
            for (dir in externalFilesDirs) {
                if (dir != null) {
                    val path = dir.absolutePath
                    // App-specific external directories look like
                    // <volume>/Android/data/<package>/files, so everything before /Android/ is the
                    // volume root. An index of 0 or -1 is skipped.
                    val androidDirIndex = path.indexOf("/Android/")
                    if (androidDirIndex > 0) {
                        val rootPath = path.substring(0, androidDirIndex)
                        val rootFile = File(rootPath)
                        if (rootFile.exists()) {
                            roots.add(rootFile)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val mountsFile = File("/proc/mounts")
            if (mountsFile.exists() && mountsFile.canRead()) {
                mountsFile.forEachLine { line ->
                    val parts = line.split(" ")
                    // Each /proc/mounts line holds device, mount point, filesystem type and
                    // options, separated by spaces. A mount is kept when its type is one of the
                    // listed filesystems and its path contains sd, usb, m_ or ext.
                    if (parts.size >= 3) {
                        val mountPoint = parts[1]
                        val fsType = parts[2]
                        
                        val fsTypeLower = fsType.lowercase()
                        val mountPointLower = mountPoint.lowercase()
                        
                        val isValidFs = fsTypeLower == "vfat" || fsTypeLower == "exfat" || 
                                         fsTypeLower == "sdcardfs" || fsTypeLower == "fuse" || 
                                         fsTypeLower == "fuseblk" || fsTypeLower == "ntfs" || 
                                         fsTypeLower == "ext4" || fsTypeLower == "ext3" || 
                                         fsTypeLower == "ext2"
                                         
                        if (isValidFs) {
                            val isLikelySdCard = mountPointLower.contains("sd") || 
                                                  mountPointLower.contains("usb") || 
                                                  mountPointLower.contains("m_") || 
                                                  mountPointLower.contains("ext")
                                                  
                            if (isLikelySdCard) {
                                val file = File(mountPoint)
                                if (file.exists() && file.isDirectory) {
                                    roots.add(file)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val storageDir = File("/storage")
            if (storageDir.exists()) {
                val files = storageDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        // Every directory under /storage is taken except self, emulated and knox.
                        if (file.isDirectory && !file.name.equals("self", ignoreCase = true) && !file.name.equals("emulated", ignoreCase = true) && !file.name.equals("knox", ignoreCase = true)) {
                            roots.add(file)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val mntDir = File("/mnt")
            if (mntDir.exists()) {
                // Children of /mnt/media_rw are taken when that folder can be listed. listFiles
                // returns null when it cannot, and that step is then skipped.
                val mediaRwDir = File(mntDir, "media_rw")
                val files = mediaRwDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.isDirectory) {
                            roots.add(file)
                        }
                    }
                }
                
                // Directories directly under /mnt qualify by name: sd, ext, tf or card anywhere in
                // the lowercased name.
                val filesMnt = mntDir.listFiles()
                if (filesMnt != null) {
                    for (file in filesMnt) {
                        val name = file.name.lowercase()
                        if (file.isDirectory && (name.contains("sd") || name.contains("ext") || name.contains("tf") || name.contains("card"))) {
                            roots.add(file)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // 补充探测 Windows 风格的盘符路径
        val windowsLetters = listOf("I", "D", "E", "F", "G", "H")
        // Drive-letter roots are checked for existence only and added like any other root.
        for (letter in windowsLetters) {
            val path = "$letter:\\"
            val file = File(path)
            if (file.exists()) {
                roots.add(file)
            }
        }

        // Sources above may add paths that have vanished or are files, so only existing
        // directories are returned and logged.
        val finalRoots = roots.filter { it.exists() && it.isDirectory }
        val logCount = finalRoots.size
        val logPaths = finalRoots.map { it.absolutePath }
        Log.i("LauncherRepository", "Discovered storage roots count: $logCount, paths: $logPaths")

        return finalRoots
    }

    /**
     * A path counts as internal when it equals primary shared storage or starts with
     * /storage/emulated, /sdcard or /data. Everything else, including /mnt entries and drive
     * letters, counts as a removable card.
     */
    fun isInternalStorage(file: File): Boolean {
        val absolutePath = file.absolutePath.replace("\\", "/")
        val externalStorage = Environment.getExternalStorageDirectory()
        val emulatedPath = externalStorage?.absolutePath?.replace("\\", "/") ?: "/storage/emulated/0"
        
        return absolutePath == emulatedPath || absolutePath.startsWith("/storage/emulated") || absolutePath.startsWith("/sdcard") || absolutePath.startsWith("/data")
    }

    fun isTfCard(file: File): Boolean {
        return !isInternalStorage(file)
    }

    /**
     * Runs full discovery and returns the first non-internal root, or an empty string when there
     * is none.
     */
    fun getDetectedTfCardPath(): String {
        val roots = discoverStorageRoots()
        val tfRoot = roots.firstOrNull { isTfCard(it) }
        return tfRoot?.absolutePath ?: ""
    }

    /**
     * Filters the discovered roots by the saved scope. If the filter leaves nothing, all roots are
     * returned instead of an empty list.
     */
    fun getActiveStorageRoots(): List<File> {
        val allRoots = discoverStorageRoots()
        val scope = getScanStorageScope()
        return when (scope) {
            ScanStorageScope.BOTH -> allRoots
            ScanStorageScope.INTERNAL_ONLY -> allRoots.filter { isInternalStorage(it) }.ifEmpty { allRoots }
            ScanStorageScope.SDCARD_ONLY -> allRoots.filter { isTfCard(it) }.ifEmpty { allRoots }
        }
    }

    // ============ 索引路径 ============

    fun getCustomRomDirs(includeStorageRoots: Boolean = false): MutableList<String> {
        // Builds the list of folders to search, in this order: the last mounted media dir, the
        // stored custom dirs, then, when includeStorageRoots is set, for each active root the root
        // itself, its top-level folders, expansions of pack-style folders, a fixed list of
        // conventional sub-paths, and two levels below keyword folders. Only exact duplicate
        // strings are removed, and guessed paths are not checked for existence, so callers must
        // test them.
        val dirs = LinkedHashSet<String>()
        
        // 优先纳入上一次挂载的媒体目录
        if (getLastMountedMediaDir().isNotBlank()) {
            dirs.add(getLastMountedMediaDir())
        }

        val json = prefs.getString("custom_rom_dirs", null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<MutableList<String>>() {}.type
                val list = gson.fromJson<List<String>>(json, type)
                if (!list.isNullOrEmpty()) {
                    dirs.addAll(list)
                }
            } catch (e: Exception) {}
        }
        
        if (includeStorageRoots) {
            val activeRoots = getActiveStorageRoots()
            activeRoots.forEach { root ->
                if (root.exists() && root.isDirectory) {
                    val basePath = root.absolutePath
                    dirs.add(basePath)
                    
                    val rootFiles = root.listFiles()
                    if (rootFiles != null) {
                        for (file in rootFiles) {
                            if (file.isDirectory && !file.name.startsWith(".") && !file.name.equals("Android", ignoreCase = true)) {
                                dirs.add(file.absolutePath)
                                // Pack-style folders are recognized by the name markers listed
                                // here or by a leading bracket. Each of their subfolders is added
                                // together with fixed media and ROM sub-paths.
                                if (file.name.contains("天马") || file.name.contains("Pegasus") || file.name.contains("整合") || file.name.startsWith("【")) {
                                    val subFiles = file.listFiles()
                                    if (subFiles != null) {
                                        for (subFile in subFiles) {
                                            if (subFile.isDirectory) {
                                                dirs.add(subFile.absolutePath)
                                                dirs.add("${subFile.absolutePath}/3DS media/3DS/media")
                                                dirs.add("${subFile.absolutePath}/3DS media/3DS")
                                                dirs.add("${subFile.absolutePath}/3DS media")
                                                dirs.add("${subFile.absolutePath}/media")
                                                dirs.add("${subFile.absolutePath}/roms")
                                                dirs.add("${subFile.absolutePath}/Roms")
                                                dirs.add("${subFile.absolutePath}/ROMs")
                                                dirs.add("${subFile.absolutePath}/3DS")
                                                dirs.add("${subFile.absolutePath}/NDS")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // These conventional paths are added for every root whether or not they exist.
                    dirs.add("$basePath/roms")
                    dirs.add("$basePath/roms/3ds")
                    dirs.add("$basePath/roms/3DS")
                    dirs.add("$basePath/roms/3ds/media")
                    dirs.add("$basePath/roms/3DS/media")
                    dirs.add("$basePath/roms/media")
                    dirs.add("$basePath/roms/nds")
                    dirs.add("$basePath/roms/NDS")
                    dirs.add("$basePath/roms/gba")
                    dirs.add("$basePath/roms/GBA")
                    dirs.add("$basePath/roms/psp")
                    dirs.add("$basePath/roms/PSP")
                    dirs.add("$basePath/roms/ps1")
                    dirs.add("$basePath/roms/PS1")
                    dirs.add("$basePath/roms/fc")
                    dirs.add("$basePath/roms/sfc")
                    dirs.add("$basePath/roms/md")
                    dirs.add("$basePath/roms/arcade")
                    
                    dirs.add("$basePath/Roms")
                    dirs.add("$basePath/Roms/3ds")
                    dirs.add("$basePath/Roms/3DS")
                    dirs.add("$basePath/Roms/3ds/media")
                    dirs.add("$basePath/Roms/3DS/media")
                    dirs.add("$basePath/Roms/NDS")
                    dirs.add("$basePath/Roms/GBA")
                    dirs.add("$basePath/Roms/PSP")
                    dirs.add("$basePath/Roms/PS1")
                    dirs.add("$basePath/Roms/FC")
                    dirs.add("$basePath/Roms/SFC")
                    dirs.add("$basePath/Roms/MD")
                    dirs.add("$basePath/Roms/ARCADE")
                    
                    dirs.add("$basePath/ROMs")
                    dirs.add("$basePath/ROMs/3ds")
                    dirs.add("$basePath/ROMs/3DS")
                    dirs.add("$basePath/ROMs/3DS/media")
                    dirs.add("$basePath/ROMs/NDS")
                    
                    dirs.add("$basePath/3DS/media")
                    dirs.add("$basePath/3ds/media")
                    dirs.add("$basePath/3DS media/3DS/media")
                    dirs.add("$basePath/3DS media/media")
                    dirs.add("$basePath/media")
                    
                    dirs.add("$basePath/天马G/3DS/media")
                    dirs.add("$basePath/天马G")
                    dirs.add("$basePath/天马G整合包")
                    dirs.add("$basePath/Pegasus/3DS/media")
                    dirs.add("$basePath/Pegasus")
                    
                    dirs.add("$basePath/3DS")
                    dirs.add("$basePath/3ds")
                    dirs.add("$basePath/NDS")
                    dirs.add("$basePath/nds")
                    dirs.add("$basePath/GBA")
                    dirs.add("$basePath/gba")
                    dirs.add("$basePath/PSP")
                    dirs.add("$basePath/psp")
                    dirs.add("$basePath/PS1")
                    dirs.add("$basePath/ps1")
                    dirs.add("$basePath/Games")
                    dirs.add("$basePath/Citra/roms")
                    dirs.add("$basePath/DraStic/roms")
                    dirs.add("$basePath/Download")
                    
                    // Keywords are matched as substrings of the lowercased folder name, so a name
                    // such as my_games matches game. Matching folders contribute their children
                    // and grandchildren.
                    val keywords = listOf("天马", "pegasus", "rom", "game", "retro", "emu", "3ds", "nds", "gba")
                    root.listFiles()?.forEach { dir ->
                        if (dir.isDirectory && !dir.name.startsWith(".") && !dir.name.equals("Android", ignoreCase = true)) {
                            dirs.add(dir.absolutePath)
                            val lowerName = dir.name.lowercase()
                            if (keywords.any { kw -> lowerName.contains(kw) }) {
                                val children = dir.listFiles()
                                children?.forEach { child ->
                                    if (child.isDirectory && !child.name.startsWith(".")) {
                                        dirs.add(child.absolutePath)
                                        val subChildren = child.listFiles()
                                        subChildren?.forEach { subChild ->
                                            if (subChild.isDirectory && !subChild.name.startsWith(".")) {
                                                dirs.add(subChild.absolutePath)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return dirs.toMutableList()
    }

    /**
     * Moves path to the front of the stored list. The list read here already starts with the last
     * mounted media dir, so that entry is stored into custom_rom_dirs as well. Blank paths are
     * ignored.
     */
    fun addCustomRomDir(path: String) {
        val dirs = getCustomRomDirs()
        if (path.isNotBlank()) {
            dirs.remove(path)
            dirs.add(0, path)
            prefs.edit().putString("custom_rom_dirs", gson.toJson(dirs)).apply()
        }
    }

    // ============ 媒体目录查找 ============

    private fun isSingleGameMediaDir(dir: File): Boolean {
        // A folder counts as one game's media folder when it holds any of these eight asset names.
        // Existence alone counts, even for a zero-byte file.
        if (!dir.isDirectory) return false
        return File(dir, "boxFront.png").exists() || File(dir, "boxfront.png").exists() ||
               File(dir, "boxFront.jpg").exists() || File(dir, "cover.png").exists() ||
               File(dir, "logo.png").exists() || File(dir, "wheel.png").exists() ||
               File(dir, "video.mp4").exists() || File(dir, "preview.mp4").exists()
    }

    /**
     * Finds media containers under the search roots and the active storage roots, searching seven
     * levels deep from each. The default searchRoots argument is evaluated on every call, before
     * the cache check, so even a cached call runs storage discovery.
     */
    fun findMediaContainerDirs(searchRoots: List<String> = getCustomRomDirs(true), forceRefresh: Boolean = false): List<File> {
        if (!forceRefresh && cachedMediaContainers != null) {
            return cachedMediaContainers!!
        }
        val containers = LinkedHashSet<File>()
        
        for (rootPath in searchRoots) {
            inspectDir(containers, File(rootPath), 7)
        }
        
        // Active roots are inspected again even when searchRoots already included them. The
        // LinkedHashSet drops the repeated results.
        val activeRoots = getActiveStorageRoots()
        for (root in activeRoots) {
            inspectDir(containers, root, 7)
        }
        val result = containers.toList()
        cachedMediaContainers = result
        return result
    }

    /**
     * Adds containers found at or below dir. One game's media folder is added and not descended
     * into. A folder named media or 3ds media, or one of the two other listed names, is added when
     * it has any subfolder, and the descent continues. Without subfolders it is added, and the
     * descent ends there, only if it holds a visible file other than gamelist.xml.
     */
    private fun inspectDir(containers: LinkedHashSet<File>, dir: File, depth: Int) {
        // A depth of 7 from the caller covers dir and six levels below it.
        if (depth <= 0 || !dir.exists() || !dir.isDirectory) return
        
        if (isSingleGameMediaDir(dir)) {
            containers.add(dir)
            return
        }
        
        val name = dir.name.lowercase()
        val isContainerName = name == "media" || name == "3ds media" || name == "天马g" || name == "pegasus"
        
        if (isContainerName) {
            if (dir.listFiles()?.any { it.isDirectory } == true) {
                containers.add(dir)
            } else {
                val romFilesGlob = dir.listFiles { f ->
                    f.isFile && !f.name.startsWith(".") && !f.name.equals("gamelist.xml", ignoreCase = true)
                }
                if (romFilesGlob?.isNotEmpty() == true) {
                    containers.add(dir)
                    return
                }
            }
        }

        // Android, obb, data and folders whose names start with com. are skipped, ignoring case.
        // Hidden folders are not skipped.
        dir.listFiles()?.forEach { subDir ->
            if (subDir.isDirectory && !subDir.name.equals("Android", ignoreCase = true) &&
                !subDir.name.equals("obb", ignoreCase = true) &&
                !subDir.name.equals("data", ignoreCase = true) &&
                !subDir.name.startsWith("com.", ignoreCase = true)) {
                inspectDir(containers, subDir, depth - 1)
            }
        }
    }

    /**
     * Decides whether a tile belongs to the library at libPath. The rules, in order: the ROM path
     * or box art is inside or equal to the library; an id containing a slash is inside it; the box
     * art is in a sibling <name> media, <name>_media or media folder; the detected platform
     * matches and both are on the same storage side; the ROM or box art is under the library's
     * parent with a compatible platform. The first rule that holds returns true.
     */
    fun matchesLibraryPath(slot: GridSlotItem, libPath: String): Boolean {
        val l = libPath.replace('\\', '/').trimEnd('/').lowercase()

        // 1. 内部挂载物理路径对齐 (绝对精确)
        val romL = slot.romPath.replace('\\', '/').trimEnd('/').lowercase()
        // The trailing slash in the prefix stops /roms/3ds from matching /roms/3ds2.
        if (romL.isNotBlank() && (romL.startsWith("$l/") || romL == l)) return true

        val boxL = slot.boxArtPath.replace('\\', '/').trimEnd('/').lowercase()
        if (boxL.isNotBlank() && (boxL.startsWith("$l/") || boxL == l)) return true

        val idL = slot.id.replace('\\', '/').trimEnd('/').lowercase()
        if (idL.contains('/') && (idL.startsWith("$l/") || idL == l)) return true

        // 2. 同名 Media 媒体文件夹模糊对齐
        val folderName = l.substringAfterLast('/')
        // Example: library /x/roms/3ds and box art /x/roms/media/Game/boxFront.png match through
        // the <parent>/media/ prefix.
        val parentFolderPath = l.substringBeforeLast('/')
        if (boxL.isNotBlank() && folderName.isNotBlank() && parentFolderPath.isNotBlank()) {
            if (boxL.startsWith("$parentFolderPath/${folderName} media/") ||
                boxL.startsWith("$parentFolderPath/${folderName}_media/") ||
                boxL.startsWith("$parentFolderPath/media/")) {
                return true
            }
        }

        // 3. 智能平台后缀辨识覆盖
        val libPlatform = PlatformCatalog.detectPlatform(File(l))
        // Platform rule: a tile matches any library of its platform on the same storage side.
        // External means the path contains storage/ but not emulated/0, and a tile with neither a
        // ROM nor box art counts as internal.
        if (libPlatform.isNotBlank() && slot.effectivePlatform.equals(libPlatform, ignoreCase = true)) {
            val libIsExternal = l.contains("storage/") && !l.contains("emulated/0")
            val romIsExternal = (romL.isNotBlank() && romL.contains("storage/") && !romL.contains("emulated/0")) ||
                                (boxL.isNotBlank() && boxL.contains("storage/") && !boxL.contains("emulated/0"))
            if (libIsExternal == romIsExternal) {
                return true
            }
        }

        // Last rule: the tile lives somewhere under the library's parent folder, and the library
        // has either no detected platform or the same one.
        val libParentDir = File(l).parentFile?.absolutePath?.replace('\\', '/')?.trimEnd('/')?.lowercase()
        if (!libParentDir.isNullOrBlank()) {
            val isInsideLibraryParent = (romL.startsWith("$libParentDir/")) || (boxL.startsWith("$libParentDir/"))
            if (isInsideLibraryParent) {
                val libPlat = PlatformCatalog.detectPlatform(File(l))
                if (libPlat.isBlank() || slot.effectivePlatform.equals(libPlat, ignoreCase = true)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * 统一生成且极其精准美化的媒体库名称。
     */
    fun generateLibraryDisplayName(file: File, platform: String): String {
        // Builds a library label from the folder name and platform. Ids listed in the when get
        // fixed labels. Any other id uses the catalog's shortName, or the folder name when the
        // catalog has no entry. A blank folder name, as for a root path, falls back to the parent
        // folder's name.
        val baseName = file.name.ifBlank { file.parentFile?.name ?: "" }
        
        if (baseName.startsWith("") && baseName.contains("")) {
            val afterRoms = baseName.substringAfter("").trim()
            val regionPart = if (afterRoms.contains("--")) {
                afterRoms.substringBefore("--").trim()
            } else {
                afterRoms
            }
            val colorPart = if (afterRoms.contains("--")) {
                " (" + afterRoms.substringAfter("--").trim() + ")"
            } else {
                ""
            }
            if (regionPart.isNotBlank()) {
                val targetId = PlatformCatalog.normalizeId(regionPart)
                return targetId + "" + colorPart
            }
        }

        val effectPlat = PlatformCatalog.normalizeId(platform.ifBlank { baseName })
        val targetPlat = PlatformCatalog.getById(effectPlat)
        return when (effectPlat.uppercase()) {
            "NEOGEO" -> ""
            "SWITCH" -> "Nintendo Switch 模拟器"
            "ANDROID" -> "安卓原生游戏"
            "DC" -> ""
            "FC" -> ""
            "GB" -> ""
            "GG" -> ""
            "MD" -> ""
            "SS" -> ""
            "3DS" -> "Nintendo 3DS 模拟器"
            "DOS" -> ""
            "GBA" -> "Game Boy Advance 模拟器"
            "GBC" -> "Game Boy Color 模拟器"
            "MSX" -> ""
            "N64" -> "Nintendo 64 模拟器"
            "NDS" -> "Nintendo DS 模拟器"
            "NGC" -> "GameCube (NGC) 模拟器"
            "PCE" -> ""
            "PS1" -> ""
            "PS2" -> ""
            "PSP" -> ""
            "SFC" -> ""
            "SMS" -> ""
            "WII" -> ""
            "WSC" -> "神奇天鹅 (WonderSwan) 模拟器"
            "VITA" -> ""
            "ATARI" -> ""
            "POKEMINI" -> "宝可梦迷你模拟器"
            "ARCADE" -> "经典街机模拟器"
            else -> {
                val name = targetPlat?.shortName ?: baseName
                "$name"
            }
        }
    }

    /**
     * 拆解路径侦测对应的仿真器根目录
     */
    fun extractEmulatorRootDir(path: String): String {
        // Reduces a ROM or folder path to the folder that represents its library, or an empty
        // string when none applies. A path that is a file, or whose last segment contains a dot,
        // is replaced by its parent, so a folder named Game.Pack is treated like a file. Paths at
        // or above a storage root return empty: /storage/emulated/0 has 3 segments and
        // /storage/XXXX-XXXX has 2, so both do.
        val unixPath = path.replace('\\', '/').trimEnd('/')

        var targetFile = File(unixPath)
        val lastSegment = unixPath.substringAfterLast('/')
        if (targetFile.isFile || lastSegment.contains('.')) {
            targetFile = targetFile.parentFile ?: targetFile
        }

        val normalizedPath = targetFile.absolutePath.replace('\\', '/').trimEnd('/')
        val segs = normalizedPath.split('/').filter { it.isNotBlank() }
        val isAbsolute = normalizedPath.startsWith("/")

        val isTooShallow = (normalizedPath.startsWith("/storage/emulated") && segs.size <= 3) ||
                           (normalizedPath.startsWith("/storage/") && !normalizedPath.startsWith("/storage/emulated") && segs.size <= 2) ||
                           unixPath == "/sdcard" ||
                           normalizedPath == "/storage" ||
                           normalizedPath == "/storage/emulated"

        if (isTooShallow) {
            return ""
        }

        for (i in segs.indices) {
            val seg = segs[i]
            if (seg.startsWith("") && seg.contains("--")) {
                if (seg.lowercase().contains("media")) return ""
                return (if (isAbsolute) "/" else "") + segs.subList(0, i + 1).joinToString("/")
            }
        }

        // When no segment contains --, the first roms segment followed by a non-media child
        // decides. For example, /storage/emulated/0/roms/3ds/Game.3ds gives
        // /storage/emulated/0/roms/3ds.
        for (i in segs.indices) {
            val seg = segs[i].lowercase()
            if (seg == "roms") {
                if (i + 1 < segs.size) {
                    val childSeg = segs[i + 1].lowercase()
                    if (!childSeg.contains("media")) {
                        return (if (isAbsolute) "/" else "") + segs.subList(0, i + 2).joinToString("/")
                    }
                }
            }
        }

        // A folder named media or containing media, or named roms or games, is not a library on
        // its own.
        val targetSegmentName = targetFile.name.lowercase()
        if (targetSegmentName == "media" || targetSegmentName.contains("media") || targetSegmentName == "roms" || targetSegmentName == "games") {
            return ""
        }

        // Otherwise the ROM's own folder is the library.
        return normalizedPath
    }

    // ====================== 稳定的媒体目录缓存 ======================
    fun buildAndCacheMediaLibraries(slots: List<GridSlotItem>, mediaContainers: Collection<File> = emptyList()): List<MediaLibraryItem> {
        return getDiscoveredMediaLibraries(forceRefresh = true)
    }

    /**
     * Builds one library entry per mounted directory: its absolute path, a display name, the
     * detected platform, the number of non-demo occupied tiles that matchesLibraryPath assigns to
     * it, and whether its normalized path is absent from the disabled set. The list replaces
     * cachedMediaLibraries and is also stored as JSON. loadRootSlots here rewrites the grid, and
     * counting costs one matchesLibraryPath call per tile per library.
     */
    fun getDiscoveredMediaLibraries(forceRefresh: Boolean = false): List<MediaLibraryItem> {
        val roots = getMountedGameDirectories()
        val disabled = getDisabledMediaLibs()
        // Disabled entries and library paths are compared with forward slashes, no trailing slash,
        // and lowercase.
        val disabledNormalized = disabled.map { it.replace('\\', '/').trimEnd('/').lowercase() }.toSet()
        val slots = loadRootSlots()
        val fresh = mutableListOf<MediaLibraryItem>()

        for (path in roots) {
            val file = File(path)
            val absolutePath = file.absolutePath
            val rootPath = absolutePath.replace('\\', '/').trimEnd('/')
            val rootPathNormalized = rootPath.lowercase()
            val libSlots = slots.count { slot ->
                !slot.isDemo && slot.type != PlatformType.EMPTY && matchesLibraryPath(slot, rootPath)
            }
            val platform = PlatformCatalog.detectPlatform(file)
            val displayName = generateLibraryDisplayName(file, platform)
            fresh += MediaLibraryItem(
                absolutePath,
                displayName,
                absolutePath,
                platform,
                libSlots,
                rootPathNormalized !in disabledNormalized
            )
        }
        cachedMediaLibraries = fresh
        try {
            val json = gson.toJson(fresh)
            // A serialization failure leaves the previous stored cache in place, and the fresh
            // list is still returned.
            prefs.edit().putString(KEY_CACHED_MEDIA_LIBS, json).apply()
        } catch (e: Exception) {}
        return fresh
    }

    fun scanRomDirectories(
        customDir: String? = null,
        removeDemoCards: Boolean = true,
        onProgress: ((Int, String, String) -> Unit)? = null
    ): Int {
        // Full scan: collects ROMs and media folders from every candidate root, creates or
        // refreshes tiles, saves the grid and the mounted libraries, and returns the number of
        // tiles added or changed. onProgress receives a percent, a status line and a detail line:
        // 5 at the start, 15 after collecting files, 25 to 75 while media folders are handled, 75
        // to 93 for standalone ROMs, then 96 and 100.
        clearPegasusInspectionCache()
        onProgress?.invoke(5, "", "")
        // A directory passed in is remembered before scanning, so it becomes part of
        // getCustomRomDirs' output and leads the candidate list.
        if (!customDir.isNullOrBlank()) {
            addCustomRomDir(customDir)
            setLastMountedMediaDir(customDir)
        }

        val candidateRoots = if (!customDir.isNullOrBlank()) {
            (listOf(customDir) + getCustomRomDirs(true)).distinct()
        } else {
            getCustomRomDirs(true)
        }

        val supportedExtensions = setOf(
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        )

        val romFiles = mutableSetOf<File>()
        // Each candidate root is searched four levels deep and its parent two levels deep. The
        // roots overlap, and the File set removes repeats. collectRomFiles stops adding once 5000
        // files are collected.
        candidateRoots.forEach { rootPath ->
            val root = File(rootPath)
            if (root.exists() && root.isDirectory) {
                collectRomFiles(root, supportedExtensions, romFiles, 4)
                root.parentFile?.takeIf { it.exists() && it.isDirectory }?.let { collectRomFiles(it, supportedExtensions, romFiles, 2) }
            }
        }

        // Every active storage root and each of its top-level folders is searched again, four
        // levels deep.
        for (storage in getActiveStorageRoots()) {
            collectRomFiles(storage, supportedExtensions, romFiles, 4)
            storage.listFiles()?.forEach { dir ->
                if (dir.isDirectory && !dir.name.startsWith(".") && !dir.name.equals("Android", ignoreCase = true)) {
                    collectRomFiles(dir, supportedExtensions, romFiles, 4)
                }
            }
        }

        onProgress?.invoke(15, "正在检索支持的游戏 ROM 文件...", "已在存储介质中找到 ${romFiles.size}")

        var count = 0

        // Build exact-name and cleaned-title indexes of the found ROM files.
        val mediaRomMapByExact = mutableMapOf<String, File>()
        // Exact-name and cleaned-title indexes. A later ROM with the same key replaces the earlier
        // one.
        val mediaRomMapByClean = mutableMapOf<String, File>()
        for (romFile in romFiles) {
            val baseName = romFile.nameWithoutExtension.trim()
            mediaRomMapByExact[baseName.lowercase(Locale.ROOT)] = romFile
            val titlePart = GameCategoryClassifier.splitGameFolderName(baseName).first
            mediaRomMapByClean[titlePart.lowercase(Locale.ROOT).replace(" ", "")] = romFile
        }

            val disabledMediaLibs = getDisabledMediaLibs()
                .map { it.replace("\\", "/").trimEnd(*charArrayOf()).lowercase(Locale.ROOT) }

            // Containers are searched afresh, and any container whose normalized path starts with
            // a disabled entry is left out, so disabling a folder hides everything below it.
            val mediaLibraryZones = findMediaContainerDirs(candidateRoots, forceRefresh = true)
                .filter { directory ->
                    val normalized = directory.absolutePath
                        .replace("\\", "/")
                        .trimEnd(*charArrayOf())
                        .lowercase(Locale.ROOT)
                    disabledMediaLibs.none { disabled -> normalized.startsWith(disabled) }
                }
            // The first container becomes the last mounted media dir, replacing the customDir
            // value set above.
            if (mediaLibraryZones.isNotEmpty()) {
                val firstZonePath = mediaLibraryZones.first().absolutePath
                setLastMountedMediaDir(firstZonePath)
            }

            onProgress?.invoke(25, "", "${mediaLibraryZones.size} 个媒体资源库，准备解析封面与视频")

            // 扫描媒体资源容器，使用 LinkedHashMap 去重并保持顺序
            val mediaFoldersMap = LinkedHashMap<String, ScannedMediaItem>()
            // Each container and its four nearest ancestors are probed for metadata files before
            // titles are matched.
            for (libDir in mediaLibraryZones) {
                // 向上最多五级注册 metadata.pegasus.txt 元数据文件
                var current: File? = libDir
                var levelCount = 0
                while (current != null && levelCount < 5) {
                    val pegasusF = File(current, "metadata.pegasus.txt")
                    if (pegasusF.exists() && pegasusF.isFile) {
                        registerPegasusFile(pegasusF)
                    }
                    current = current.parentFile
                    levelCount++
                }

                val libName = libDir.name
                val libPlatformId = PlatformCatalog.detectPlatform(libDir).ifBlank { PlatformCatalog.normalizeId(libName) }

                // Children are handled in name order, so the result does not depend on listFiles
                // order. The first folder with a given lowercased name wins across containers.
                libDir.listFiles()?.sortedBy { it.name.lowercase(Locale.ROOT) }?.forEach { subDirOrAsset ->
                    if (isSingleGameMediaDir(subDirOrAsset)) {
                        val folderName = subDirOrAsset.name
                        val platformId = PlatformCatalog.detectPlatformFromPath(subDirOrAsset.absolutePath).ifBlank { libPlatformId }
                        mediaFoldersMap.putIfAbsent(folderName.trim().lowercase(Locale.ROOT), ScannedMediaItem(folderName.trim(), subDirOrAsset, platformId))
                    }
                }
            }

            // Demo tiles, Android apps, the emulator folder, the badge and the showcase tile are
            // emptied in place before matching.
            val slots = loadRootSlots()
            for (i in slots.indices) {
                val slot = slots[i]
                val shouldRemove = slot.isDemo || (
                    slot.type == PlatformType.ANDROID_APP ||
                        slot.id == "folder_emulators" ||
                        slot.id == "badge_slot_qblock" ||
                        slot.id == "showcase_3ds_mario_3d_land"
                )
                if (shouldRemove) {
                    slots[i] = GridSlotItem(id = "empty_$i", slotIndex = i, type = PlatformType.EMPTY)
                }
            }

            // 索引现有槽位，避免重复挂载
            val indexByTitle = HashMap<String, Int>()
            // Indexes existing tiles by compact title and by the compact name of their box art's
            // folder; a later tile overwrites an earlier one with the same key. usedRomPaths holds
            // the stored path strings, so a ROM already on a tile with an identical path is not
            // added again as a standalone tile.
            val usedRomPaths = HashSet<String>()
            for (index in slots.indices) {
                val item = slots[index]
                if (item.type == PlatformType.EMPTY) continue
                indexByTitle[item.title.lowercase(Locale.ROOT).replace(" ", "")] = index
                if (item.romPath.isNotBlank()) {
                    usedRomPaths.add(item.romPath)
                }
                if (item.boxArtPath.isNotBlank()) {
                    val parentKey = File(item.boxArtPath).parentFile?.name?.lowercase(Locale.ROOT)?.replace(" ", "")
                    if (parentKey != null) {
                        indexByTitle[parentKey] = index
                    }
                }
            }

            val mediaFolderCount = mediaFoldersMap.size
            var mediaDone = 0
            mediaFoldersMap.values.forEach { info ->
                val folderPath = info.mediaDir
                val titleName = info.folderName
                mediaDone++
                
                // 每处理 2 个媒体目录上报一次进度
                if (mediaDone % 2 == 0 || mediaDone == mediaFolderCount) {
                    // Progress runs from 25 to 75 across the media folders and is reported every
                    // second folder and at the last one. For example, 4 of 10 done gives 25 + 0.4
                    // × 50 = 45.
                    val progress = 25 + (mediaDone.toFloat() / maxOf(mediaFolderCount, 1) * 50).toInt()
                    onProgress?.invoke(progress, "正在解析游戏封面与视频 (${mediaDone}/${mediaFolderCount})...", titleName)
                }

                // Each asset takes the first listed file that exists and is non-empty. These lists
                // are shorter than the companion lists.
                val boxPath = listOf("boxFront.png", "boxfront.png", "boxFront.jpg", "cover.png").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val logoPath = listOf("logo.png", "wheel.png", "marquee.png").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val videoPath = listOf("video.mp4", "preview.mp4", "").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val bannerAnimationPath = listOf("banner_anim.mp4", "banner.mp4", "bannerAnimation.mp4", "").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val cgfxPath = listOf("banner.cgfx", "banner_upper.cgfx").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }

                // The raw folder name and the cleaned title, both lowercased without spaces, are
                // the lookup keys for ROMs and existing tiles.
                val(cleanTitle, titleSubtitle) = GameCategoryClassifier.splitGameFolderName(titleName)
                val searchAt = cleanTitle.lowercase(Locale.ROOT).replace(" ", "")
                val searchExact = titleName.lowercase(Locale.ROOT).replace(" ", "")

                // 自动寻找对应的实体 ROM 文件！
                // 1. 先按文件名精确匹配，再按清理后的标题匹配
                val romExactDeep = mediaRomMapByExact[titleName.lowercase(Locale.ROOT)] 
                                    ?: mediaRomMapByClean[searchAt]
                // 2. 在媒体目录的上两级目录中按文件夹名寻找 ROM
                                    ?: File(folderPath.parentFile?.parentFile, "$titleName.zip").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }
                                    ?: File(folderPath.parentFile?.parentFile, titleName + "").takeIf { it.exists() }

                // ROM lookup order: exact folder name, then cleaned title, then files named after
                // the folder in the media folder's grandparent. In a <library>/media/<Game> layout
                // that grandparent is the library root, so <library>/<Game>.zip is one of the
                // files checked.
                val romPath = romExactDeep?.absolutePath ?: ""
                // A matched ROM decides the platform. Otherwise the platform found for the media
                // folder is kept.
                val platformId = if (romExactDeep != null) PlatformCatalog.detectPlatform(romExactDeep).ifBlank { info.platformId } else info.platformId
                if (romPath.isNotBlank()) {
                    usedRomPaths.add(romPath)
                }

                // 动态横幅与 CGFX 路径，缺失时从 ROM 所在目录补全
                var bannerAnimPathActual = bannerAnimationPath?.absolutePath ?: ""
                // Files next to a matched ROM only fill the CGFX and banner paths that the media
                // folder left blank.
                var cgfxPathActual = cgfxPath?.absolutePath ?: ""
                if (romExactDeep != null) {
                    val parentDir = romExactDeep.parentFile
                    if (parentDir != null && parentDir.exists()) {
                        val gifBanner = parentDir.listFiles()?.firstOrNull { 
                            it.extension.equals("", ignoreCase = true) && it.name.contains(cleanTitle, ignoreCase = true)
                        }
                        val gifLogo = parentDir.listFiles()?.firstOrNull {
                            it.extension.equals("", ignoreCase = true) && (it.name.contains("", ignoreCase = true) || it.name.contains("", ignoreCase = true) || it.name.contains("banner", ignoreCase = true))
                        }
                        if (gifBanner != null && cgfxPathActual.isBlank()) cgfxPathActual = gifBanner.absolutePath
                        if (gifLogo != null && bannerAnimPathActual.isBlank()) bannerAnimPathActual = gifLogo.absolutePath
                    }
                }

                // 寻找发行商与品牌主色调
                val(publisherName, primaryThemeColor) = GameCategoryClassifier.inferPublisherAndColor(titleName)

                // Looks up by compact folder name first, then by compact cleaned title.
                val existingIndex = indexByTitle[searchExact] ?: indexByTitle[searchAt]
                if (existingIndex != null && slots.indices.contains(existingIndex)) {
                    val existing = slots[existingIndex]
                    // needsUpdate is computed before the assignments, so count reflects tiles
                    // whose paths differ. The fields below are written either way.
                    val needsUpdate = existing.boxArtPath != (boxPath?.absolutePath ?: "") ||
                        existing.logoPath != (logoPath?.absolutePath ?: "") ||
                        existing.videoPath != (videoPath?.absolutePath ?: "") ||
                        (bannerAnimPathActual.isNotBlank() && existing.bannerAnimationPath != bannerAnimPathActual) ||
                        (romPath.isNotBlank() && existing.romPath != romPath)

                    // A missing asset keeps the old value rather than clearing it.
                    existing.boxArtPath = boxPath?.absolutePath ?: existing.boxArtPath
                    existing.logoPath = logoPath?.absolutePath ?: existing.logoPath
                    existing.videoPath = videoPath?.absolutePath ?: existing.videoPath
                    if (bannerAnimPathActual.isNotBlank()) existing.bannerAnimationPath = bannerAnimPathActual
                    if (cgfxPathActual.isNotBlank()) existing.cgfxPath = cgfxPathActual
                    if (romPath.isNotBlank()) existing.romPath = romPath
                    val pegasusMeta = findPegasusMetadata(titleName, cleanTitle, searchExact, searchAt, romPath, romExactDeep?.name.orEmpty())
                    if (pegasusMeta != null) {
                        if (pegasusMeta.description.isNotBlank()) existing.description = pegasusMeta.description
                        if (pegasusMeta.developer.isNotBlank()) existing.developer = pegasusMeta.developer
                    }
                    // Publisher, color, platform and category are recomputed on each rescan,
                    // replacing their earlier values.
                    existing.publisher = existing.developer.ifBlank { publisherName }
                    existing.primaryColor = primaryThemeColor
                    existing.platformId = platformId
                    existing.categoryId = GameCategoryClassifier.classifyCategory(existing).id
                    if (needsUpdate) {
                        count++
                    }
                } else {
                    // A new tile takes the first empty slot, or an appended one. Both key forms
                    // are then indexed, so a later folder with the same compact name updates this
                    // tile instead of adding another.
                    var freeIndex = slots.indexOfFirst { it.type == PlatformType.EMPTY }
                    if (freeIndex < 0) {
                        freeIndex = slots.size
                        slots.add(GridSlotItem(id = "empty_$freeIndex", slotIndex = freeIndex, type = PlatformType.EMPTY))
                    }
                    val pegasusMeta = findPegasusMetadata(titleName, cleanTitle, searchExact, searchAt, romPath, romExactDeep?.name.orEmpty())
                    val desc = pegasusMeta?.description.orEmpty()
                    val dev = pegasusMeta?.developer.orEmpty()

                    // The id is name-based on the folder name, the same scheme as in
                    // scanSingleDirectoryAndMerge, so both scans produce one id per folder name.
                    val item = GridSlotItem(
                        id = "media_${UUID.nameUUIDFromBytes(titleName.toByteArray(Charsets.UTF_8))}",
                        slotIndex = freeIndex,
                        type = if (platformId == "") PlatformType.NDS else PlatformType.N3DS,
                        platformId = platformId,
                        title = cleanTitle,
                        subtitle = titleSubtitle + "" + (PlatformCatalog.getById(platformId)?.name ?: publisherName),
                        publisher = dev.ifBlank { publisherName },
                        developer = dev,
                        description = desc,
                        productCode = platformId + if (romPath.isNotBlank()) "-ROM-READY" else "-MEDIA-PACK",
                        romPath = romPath,
                        boxArtPath = boxPath?.absolutePath ?: "",
                        logoPath = logoPath?.absolutePath ?: "",
                        videoPath = videoPath?.absolutePath ?: "",
                        bannerAnimationPath = bannerAnimPathActual,
                        cgfxPath = cgfxPathActual,
                        primaryColor = primaryThemeColor,
                        secondaryColor = -1
                    )
                    item.categoryId = GameCategoryClassifier.classifyCategory(item).id
                    slots[freeIndex] = item
                    indexByTitle[searchExact] = freeIndex
                    indexByTitle[searchAt] = freeIndex
                    count++
                }
            }

            // 处理未被媒体目录关联的独立 ROM 文件
            val standaloneRoms = romFiles.filter { it.absolutePath !in usedRomPaths }
            // Standalone ROMs are those that were on no tile before the scan and were not matched
            // to a media folder.
            val standaloneRomCount = standaloneRoms.size
            var processedRomCount = 0
            standaloneRoms.forEach { romFile ->
                val romPath = romFile.absolutePath
                processedRomCount++
                if (processedRomCount % 3 == 0 || processedRomCount == standaloneRomCount) {
                    // Progress runs from 75 to 93 and is reported every third ROM and at the last
                    // one. For example, 6 of 9 gives 75 + (6 / 9) × 18 = 87.
                    val progress = 75 + (processedRomCount.toFloat() / maxOf(standaloneRomCount, 1) * 18).toInt()
                    onProgress?.invoke(progress, "正在解析独立 ROM 文件 ($processedRomCount/$standaloneRomCount)...", romFile.name)
                }

                val extension = romFile.extension.lowercase(Locale.ROOT)
                val platformId = PlatformCatalog.detectPlatform(romFile).ifBlank {
                    PlatformCatalog.detectPlatformFromPath(romFile.parentFile?.absolutePath.orEmpty())
                }.ifBlank { "" }
                val platformType = if (platformId == "") {
                    PlatformType.NDS
                } else {
                    PlatformType.N3DS
                }

                // *************************************************
                // 自动挂载 ROM 元数据信息！
                // *************************************************
                val romMeta = RomHeaderParser.parseRomFile(context, romFile)
                // The header title wins over the file name. RomHeaderParser reads every standalone
                // ROM.
                val(cleanTitle, titleSubtitle) = GameCategoryClassifier.splitGameFolderName(
                    romMeta.title.ifBlank { romFile.nameWithoutExtension }
                )
                val(publisherName, primaryThemeColor) = GameCategoryClassifier.inferPublisherAndColor(cleanTitle)

                // Built-in artwork is used below only where no real cover was found, or, for the
                // preview, where neither cover nor video was found.
                val(boxFileName, logoFileName) = matchBuiltInArtwork("$cleanTitle ${romFile.nameWithoutExtension}", platformType)

                // Only the exact layout <rom folder>/media/<rom name> is checked here, not the
                // scored search that resolveMediaAssetsForRom uses.
                val mediaDir = File(romFile.parentFile, "media/${romFile.nameWithoutExtension}")
                val boxPath = File(mediaDir, "boxFront.png").takeIf { it.exists() }?.absolutePath
                    ?: File(mediaDir, "boxfront.png").takeIf { it.exists() }?.absolutePath.orEmpty()
                val logoPath = File(mediaDir, "logo.png").takeIf { it.exists() }?.absolutePath.orEmpty()
                val videoPath = File(mediaDir, "video.mp4").takeIf { it.exists() }?.absolutePath.orEmpty()

                // 同级目录下名称匹配的文件用作 CGFX 与动态横幅
                val parentDir = romFile.parentFile
                // Files beside the ROM supply the CGFX and banner paths.
                val customCgfx = parentDir?.listFiles()?.firstOrNull { it.extension.equals("", ignoreCase = true) && (it.name.contains(cleanTitle, ignoreCase = true) || it.name.contains("", ignoreCase = true)) }
                val customBanner = parentDir?.listFiles()?.firstOrNull { it.extension.equals("", ignoreCase = true) && (it.name.contains("", ignoreCase = true) || it.name.contains("", ignoreCase = true) || it.name.contains("banner", ignoreCase = true)) }

                val finalBox = boxPath
                val finalLogo = logoPath
                val finalVideo = videoPath
                val finalBanner = customBanner?.absolutePath.orEmpty()
                val finalCgfx = customCgfx?.absolutePath.orEmpty()

                val pegasusRomMeta = findPegasusMetadata(romFile.nameWithoutExtension, cleanTitle, romPath, romFile.name)
                val romDescription = pegasusRomMeta?.description.orEmpty()
                val romDeveloper = pegasusRomMeta?.developer.orEmpty()

                // Same free-slot rule as above; the list grows when the grid is full.
                var freeIndex = slots.indexOfFirst { it.type == PlatformType.EMPTY }
                if (freeIndex < 0) {
                    freeIndex = slots.size
                    slots.add(GridSlotItem(id = "empty_$freeIndex", slotIndex = freeIndex, type = PlatformType.EMPTY))
                }

                // Publisher order matches scanSingleDirectoryAndMerge: metadata developer first,
                // then the header publisher, unless it equals the compared literal while the
                // inferred publisher differs from the other literal.
                val item = GridSlotItem(
                    id = "" + UUID.randomUUID(),
                    slotIndex = freeIndex,
                    type = platformType,
                    platformId = platformId,
                    title = cleanTitle,
                    subtitle = if (romMeta.subtitle.isNotBlank()) romMeta.subtitle else titleSubtitle + "" + (PlatformCatalog.getById(platformId)?.name ?: publisherName),
                    publisher = if (romDeveloper.isNotBlank()) romDeveloper else if (romMeta.publisher != "Nintendo" || publisherName == "Nintendo 3DS") romMeta.publisher else publisherName,
                    developer = romDeveloper,
                    description = romDescription,
                    productCode = romMeta.productCode.ifBlank { platformId + "" },
                    romPath = romPath,
                    boxArtPath = finalBox,
                    logoPath = finalLogo,
                    videoPath = finalVideo,
                    bannerAnimationPath = finalBanner,
                    cgfxPath = finalCgfx,
                    iconCachePath = romMeta.iconCachePath,
                    assetIconName = if (finalBox.isBlank()) boxFileName else "",
                    assetPreviewName = if (finalVideo.isBlank() && finalBox.isBlank()) logoFileName else "",
                    primaryColor = primaryThemeColor,
                    secondaryColor = -1
                )
                item.categoryId = GameCategoryClassifier.classifyCategory(item).id
                slots[freeIndex] = item
                usedRomPaths.add(romPath)
                count++
            }

            // 为仍未分类的游戏补充分类，供 L1/R1 切换底部分类使用
            for (item in slots) {
                // Tiles still without a category are classified, so category switching can place
                // them.
                if (item.type != PlatformType.EMPTY && item.categoryId.isBlank()) {
                    item.categoryId = GameCategoryClassifier.classifyCategory(item).id
                }
            }

            onProgress?.invoke(96, "正在整理卡槽并智能分类...", "${count}")
            // The grid is saved before the mounted directories are derived, because
            // getMountedGameDirectories reloads the grid when its key is missing.
            saveRootSlots(slots)

            // *************************************************
            // 保存并持久化已挂载的游戏容器目录 (Mounted Game Directories)
            // *************************************************
            val existingDirs = LinkedHashSet(getMountedGameDirectories())
            // Every ROM tile contributes its library root, as in the migration in
            // getMountedGameDirectories. Existing entries keep their order.
            for (item in slots) {
                if (!item.isDemo && item.type != PlatformType.EMPTY && item.romPath.isNotBlank()) {
                    val rootPath = extractEmulatorRootDir(item.romPath)
                    if (rootPath.isNotBlank() && !rootPath.lowercase(Locale.ROOT).contains("media") && File(rootPath).exists()) {
                        existingDirs.add(rootPath)
                    }
                }
            }
            saveMountedGameDirectories(existingDirs.toList())
            // Rebuilds the library list from the saved grid and the mounted directories.
            buildAndCacheMediaLibraries(slots, mediaLibraryZones)

            onProgress?.invoke(100, "游戏库加载就绪", "共发现并挂载 ${count}")
            // A notification is added only when the scan created or changed tiles.
            if (count > 0) {
                addNotification(
                    title = "${count})",
                    sender = "",
                    body = "已自动关联封面 (boxFront.png)、透明标题徽标 (logo.png) 与实机预览视频 (video.mp4)，并按系列完成分类！按 L1 / R1 即可切换底部分类。",
                    isSpotPass = true
                )
            }
            return count
        }


    /**
     * Picks bundled icon and preview assets by keyword in a lowercased title. The checks run in a
     * fixed order and the first hit wins, so a title containing both kart and ultra gets the kart
     * art. With no hit, NDS tiles get one fixed pair and every other type gets another.
     */
    private fun matchBuiltInArtwork(
        query: String,
        platform: PlatformType
    ): Pair<String, String> {
        val lowerQuery = query.lowercase()
        if (lowerQuery.contains("塞尔达") || lowerQuery.contains("时之笛") || lowerQuery.contains("zelda") || lowerQuery.contains("ocarina")) {
            return "3ds_art/zelda_oot3d_icon.png" to "3ds_art/zelda_oot3d_preview.png"
        } else if (lowerQuery.contains("3d大陆") || lowerQuery.contains("3d land")) {
            return "3ds_art/mario_3d_land_icon.png" to "3ds_art/mario_3d_land_preview.png"
        } else if (lowerQuery.contains("赛车") || lowerQuery.contains("kart")) {
            return "3ds_art/mariokart7_icon.png" to "3ds_art/mariokart7_preview.png"
        } else if (lowerQuery.contains("心金") || lowerQuery.contains("魂银") || lowerQuery.contains("heartgold") || lowerQuery.contains("soulsilver")) {
            return "3ds_art/nds_hgss_icon.png" to "3ds_art/nds_hgss_preview.png"
        } else if (lowerQuery.contains("宝可梦") || lowerQuery.contains("口袋妖怪") || lowerQuery.contains("pokemon") || lowerQuery.contains("ultra")) {
            return "3ds_art/pokemon_usum_icon.png" to "3ds_art/pokemon_usum_preview.png"
        } else if (lowerQuery.contains("怪物猎人") || lowerQuery.contains("monster hunter") || lowerQuery.contains("mhxx") || lowerQuery.contains("mh4")) {
            return "3ds_art/mhxx_3ds_icon.png" to "3ds_art/mhxx_3ds_preview.png"
        } else if (lowerQuery.contains("火焰") || lowerQuery.contains("纹章") || lowerQuery.contains("fire emblem") || lowerQuery.contains("awakening")) {
            return "3ds_art/fe_awakening_icon.png" to "3ds_art/fe_awakening_preview.png"
        } else if (lowerQuery.contains("动物森友会") || lowerQuery.contains("动森") || lowerQuery.contains("animal crossing")) {
            return "3ds_art/animal_crossing_icon.png" to "3ds_art/animal_crossing_preview.png"
        } else if (lowerQuery.contains("路易吉") || lowerQuery.contains("鬼屋") || lowerQuery.contains("luigi")) {
            return "3ds_art/luigis_mansion_icon.png" to "3ds_art/luigis_mansion_preview.png"
        } else if (lowerQuery.contains("逆转裁判") || lowerQuery.contains("ace attorney") || lowerQuery.contains("gyakuten")) {
            return "3ds_art/nds_ace_attorney_icon.png" to "3ds_art/nds_ace_attorney_preview.png"
        } else if (lowerQuery.contains("时空之轮") || lowerQuery.contains("chrono")) {
            return "3ds_art/nds_chrono_icon.png" to "3ds_art/nds_chrono_preview.png"
        } else if (lowerQuery.contains("新超级马力欧") || lowerQuery.contains("new super mario")) {
            return "3ds_art/nds_nsmb_icon.png" to "3ds_art/nds_nsmb_preview.png"
        }
        
        return if (platform == PlatformType.NDS) {
            "3ds_art/nds_nsmb_icon.png" to "3ds_art/nds_nsmb_preview.png"
        } else {
            "3ds_art/mario_3d_land_icon.png" to "3ds_art/mario_3d_land_preview.png"
        }
    }

    /**
     * Collects files into out recursively. A file qualifies when its lowercased extension is in
     * exts and it is larger than 1024 bytes. Hidden entries, media folders and common system
     * folders are skipped. A maxDepth of 4 reaches files four folder levels below dir.
     */
    private fun collectRomFiles(
        dir: File,
        exts: Set<String>,
        out: MutableCollection<File>,
        maxDepth: Int
    ) {
        // The 5000 cap is checked only on entry, so one large folder can push the count past it.
        // Later calls then return at once.
        if (maxDepth < 0 || out.size >= 5_000) return
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.isFile) {
                val extension = child.extension.lowercase()
                if (extension in exts && child.length() > 1024) {
                    out += child
                }
            } else if (child.isDirectory) {
                if (child.name.startsWith(".") || 
                    child.name.equals("Android", true) || 
                    child.name.equals("media", true) ||
                    child.name.equals("DCIM", true) ||
                    child.name.equals("Pictures", true) ||
                    child.name.equals("Music", true) ||
                    child.name.equals("Movies", true) ||
                    child.name.equals("Alarms", true) ||
                    child.name.equals("Ringtones", true) ||
                    child.name.equals("Notifications", true) ||
                    child.name.equals("Podcasts", true) ||
                    child.name.equals("Tencent", true)
                ) continue
                collectRomFiles(child, exts, out, maxDepth - 1)
            }
        }
    }

    /**
     * Produces the stored grid shape: max(180, last occupied index + 12) slots, every slot filled,
     * each tile placed at its own slotIndex clamped into range. Placement follows slotIndex, not
     * list order, and when two items share an index the later one wins. Example: an occupied tile
     * at index 200 gives 212 slots, and a slotIndex of -3 lands at 0.
     */
    private fun normalizeSlots(input: List<GridSlotItem>): List<GridSlotItem> {
        // Only occupied slots count, so empty input or an all-EMPTY grid gives maxIndex 0, hence 180
        // slots, and saving a loaded grid does not grow it.
        val maxIndex = input.filter { it.type != PlatformType.EMPTY }.maxOfOrNull { it.slotIndex } ?: 0
        // An empty grid yields max(180, 0 + 12) = 180 slots.
        val total = max(180, (maxIndex + 12))
        val result = MutableList(total) { index ->
            GridSlotItem(
                id = "empty_$index",
                slotIndex = index,
                type = PlatformType.EMPTY
            )
        }

        input.forEach { item ->
            val safeIndex = item.slotIndex.coerceIn(0, total - 1)
            // Works on a copy, so the caller's objects keep their own slotIndex. The filter
            // default and category are then set on the copy.
            val finalized = item.copy(slotIndex = safeIndex)
            if (finalized.customMainRetroFilter.isNullOrBlank()) {
                finalized.customMainRetroFilter = "AUTO"
            }
            if (finalized.type != PlatformType.EMPTY) {
                // Category is recomputed on every save, so a categoryId set by a caller survives
                // only if resolveCategoryId returns it.
                finalized.categoryId = GameCategoryClassifier.resolveCategoryId(finalized)
            }
            result[safeIndex] = finalized
        }
        return result
    }

    /**
     * A fresh grid of 180 empty slots with ids empty_<index>.
     */
    fun createInitialSlots(): MutableList<GridSlotItem> {
        return MutableList(180) { index ->
            GridSlotItem(
                id = "empty_$index",
                slotIndex = index,
                type = PlatformType.EMPTY
            )
        }
    }

    fun createMario3DLandShowcaseSlot(slotIndex: Int = 0): GridSlotItem {
        // 测试目录与解包素材目录
        val testDir = File("I:\\天马G整合包\\【08】3DS--142G\\测试")
        val artDir = File("I:\\天马G整合包\\【08】3DS--142G\\3DS media\\3DS\\media\\超级马里奥 3D大陆 汉化版")
        
        // 检测 ROM 是否存在
        var cciPath = listOf(
            File(testDir, "超级马里奥 3D大陆 汉化版.cci"),
            File(testDir, "马里奥 3D大陆 中文.cci"),
            File(testDir.parentFile, "超级马里奥 3D大陆 汉化版.cci")
        ).firstOrNull { it.exists() }?.absolutePath ?: ""
        
        // 解析视频横幅
        val videoFile = File(testDir, "马里奥3D大陆_横幅渲染.mp4")
        var videoPath = if (videoFile.exists()) videoFile.absolutePath else "asset://3ds_art/mario_3d_land_banner.mp4"
        
        // 解析上屏横幅 (.cgfx)
        val cgfxFile = File(testDir, "马里奥3D大陆_上屏横幅.cgfx")
        val cgfxPath = if (cgfxFile.exists()) cgfxFile.absolutePath else "asset://3ds_art/mario_3d_land_banner.cgfx"
        
        // 解析提取的视频流和 Logo
        val extractedVideoFile = File(artDir, "video.mp4")
        val extractedVideoPath = if (extractedVideoFile.exists()) extractedVideoFile.absolutePath else "asset://3ds_art/mario_3d_land_video.mp4"
        
        val extractedLogoFile = File(artDir, "logo.png")
        val extractedLogoPath = if (extractedLogoFile.exists()) extractedLogoFile.absolutePath else "asset://3ds_art/mario_3d_land_logo.png"
        
        // 解析封面图
        val coverFile = File(testDir, "马里奥3D大陆_横幅封面.png")
        val coverPath = if (coverFile.exists()) coverFile.absolutePath else ""
        
        // 解析图标
        val iconFile = File(testDir, "马里奥3D大陆_贴图_128x128.png")
        val iconPath = if (iconFile.exists()) iconFile.absolutePath else ""
        
        // 未找到 ROM 时在各存储根目录下查找，并使用其同目录下的视频横幅
        if (cciPath.isBlank()) {
            // Only the first root holding one of these files is used, and its folder is also
            // checked for the banner video.
            for (root in getActiveStorageRoots()) {
                val found = listOf(
                    File(root, "roms/3ds/超级马里奥 3D大陆 汉化版.cci"),
                    File(root, "roms/3DS/超级马里奥 3D大陆 汉化版.cci"),
                    File(root, "Roms/3DS/超级马里奥 3D大陆 汉化版.cci"),
                    File(root, "测试/超级马里奥 3D大陆 汉化版.cci"),
                    File(root, "3DS/超级马里奥 3D大陆 汉化版.cci")
                ).firstOrNull { it.exists() }
                if (found != null) {
                    cciPath = found.absolutePath
                    val localVideoFile = File(found.parentFile, "马里奥3D大陆_横幅渲染.mp4")
                    if (localVideoFile.exists()) {
                        videoPath = localVideoFile.absolutePath
                    }
                    break
                }
            }
        }
        
        val item = GridSlotItem(
            id = "showcase_3ds_mario_3d_land",
            slotIndex = slotIndex,
            type = PlatformType.N3DS,
            platformId = "3DS",
            title = "超级马里奥 3D大陆",
            subtitle = "Super Mario 3D Land (3DS 原版 3D 横幅演示)",
            publisher = "Nintendo",
            productCode = "CTR-P-AREJ",
            romPath = cciPath,
            boxArtPath = coverPath,
            logoPath = extractedLogoPath,
            videoPath = extractedVideoPath,
            bannerAnimationPath = videoPath,
            cgfxPath = cgfxPath,
            iconCachePath = iconPath,
            assetIconName = "3ds_art/mario_3d_land_icon.png",
            assetPreviewName = "3ds_art/mario_3d_land_preview.png",
            primaryColor = Color.parseColor("#E60012"),
            secondaryColor = Color.parseColor("#FFD166"),
            customMainRetroFilter = "AUTO"
        )
        item.categoryId = GameCategoryClassifier.resolveCategoryId(item)
        return item
    }

    /**
     * Always returns exactly TOTAL_SLOTS items, indexed so that each item's slotIndex equals its
     * position.
     */
    private fun legacyShowcaseSlots(): List<GridSlotItem> {
        // Starts from TOTAL_SLOTS empty slots, then fills from the front with demo games, one
        // folder, one badge and installed apps.
        val slots = (0 until TOTAL_SLOTS).map { slotId ->
            GridSlotItem(id = "empty_$slotId", slotIndex = slotId, type = PlatformType.EMPTY)
        }.toMutableList()

        val demoGames = listOf(
            GridSlotItem(
                id = "demo_zelda_oot3d", slotIndex = 0, type = PlatformType.N3DS,
                title = "塞尔达传说：时之笛 3D", subtitle = "The Legend of Zelda: Ocarina of Time 3D",
                developer = "Nintendo", productCode = "CTR-P-AQEJ", assetIconName = "3ds_art/zelda_oot3d_icon.png",
                assetPreviewName = "3ds_art/zelda_oot3d_preview.png", primaryColor = Color.parseColor("#D4AF37"),
                secondaryColor = Color.parseColor("#1D3557")
            ),
            GridSlotItem(
                id = "demo_mario_3d_land", slotIndex = 1, type = PlatformType.N3DS,
                title = "超级马力欧 3D大陆", subtitle = "SUPER MARIO 3D LAND",
                developer = "Nintendo", productCode = "CTR-P-AREJ", assetIconName = "3ds_art/mario_3d_land_icon.png",
                assetPreviewName = "3ds_art/mario_3d_land_preview.png", primaryColor = Color.parseColor("#E60012"),
                secondaryColor = Color.parseColor("#FFD166")
            ),
            GridSlotItem(
                id = "demo_pokemon_usum", slotIndex = 2, type = PlatformType.N3DS,
                title = "宝可梦 究极之日 / 究极之月", subtitle = "Pokémon Ultra Sun & Ultra Moon",
                developer = "The Pokémon Company", productCode = "CTR-P-A2AA", assetIconName = "3ds_art/pokemon_usum_icon.png",
                assetPreviewName = "3ds_art/pokemon_usum_preview.png", primaryColor = Color.parseColor("#FF8800"),
                secondaryColor = Color.parseColor("#1E2A4A")
            ),
            GridSlotItem(
                id = "demo_mhxx_3ds", slotIndex = 3, type = PlatformType.N3DS,
                title = "怪物猎人 XX (Double Cross)", subtitle = "MONSTER HUNTER XX",
                developer = "CAPCOM", productCode = "CTR-P-AGQJ", assetIconName = "3ds_art/mhxx_3ds_icon.png",
                assetPreviewName = "3ds_art/mhxx_3ds_preview.png", primaryColor = Color.parseColor("#B81D13"),
                secondaryColor = Color.parseColor("#F4D35E")
            ),
            GridSlotItem(
                id = "demo_fe_awakening", slotIndex = 4, type = PlatformType.N3DS,
                title = "火焰之纹章：觉醒", subtitle = "Fire Emblem: Awakening",
                developer = "Nintendo / Intelligent Systems", productCode = "CTR-P-AFEJ", assetIconName = "3ds_art/fe_awakening_icon.png",
                assetPreviewName = "3ds_art/fe_awakening_preview.png", primaryColor = Color.parseColor("#1D4E89"),
                secondaryColor = Color.parseColor("#90E0EF")
            ),
            GridSlotItem(
                id = "demo_mariokart7", slotIndex = 5, type = PlatformType.N3DS,
                title = "马力欧卡丁车 7", subtitle = "MARIO KART 7",
                developer = "Nintendo", productCode = "CTR-P-AMKJ", assetIconName = "3ds_art/mariokart7_icon.png",
                assetPreviewName = "3ds_art/mariokart7_preview.png", primaryColor = Color.parseColor("#E60012"),
                secondaryColor = Color.parseColor("#FFFFFF")
            ),
            GridSlotItem(
                id = "demo_animal_crossing", slotIndex = 6, type = PlatformType.N3DS,
                title = "来吧！动物森友会", subtitle = "Animal Crossing: New Leaf",
                developer = "Nintendo", productCode = "CTR-P-EGDJ", assetIconName = "3ds_art/animal_crossing_icon.png",
                assetPreviewName = "3ds_art/animal_crossing_preview.png", primaryColor = Color.parseColor("#56C428"),
                secondaryColor = Color.parseColor("#FFF8D6")
            ),
            GridSlotItem(
                id = "demo_luigis_mansion", slotIndex = 7, type = PlatformType.N3DS,
                title = "路易吉洋馆 2 (暗月)", subtitle = "Luigi's Mansion: Dark Moon",
                developer = "Nintendo", productCode = "CTR-P-AGGJ", assetIconName = "3ds_art/luigis_mansion_icon.png",
                assetPreviewName = "3ds_art/luigis_mansion_preview.png", primaryColor = Color.parseColor("#2EC4B6"),
                secondaryColor = Color.parseColor("#1B263B")
            ),
            GridSlotItem(
                id = "demo_nds_hgss", slotIndex = 8, type = PlatformType.NDS,
                title = "宝可梦 心金 / 魂银", subtitle = "Pokémon HeartGold & SoulSilver",
                developer = "Nintendo / GAME FREAK", productCode = "NTR-IPKJ-JPN", assetIconName = "3ds_art/nds_hgss_icon.png",
                assetPreviewName = "3ds_art/nds_hgss_preview.png", primaryColor = Color.parseColor("#E09F3E"),
                secondaryColor = Color.parseColor("#335C67")
            ),
            GridSlotItem(
                id = "demo_nds_ace_attorney", slotIndex = 9, type = PlatformType.NDS,
                title = "逆转裁判：复苏的逆转", subtitle = "Phoenix Wright: Ace Attorney DS",
                developer = "CAPCOM", productCode = "NTR-AGYJ-CHN", assetIconName = "3ds_art/nds_ace_attorney_icon.png",
                assetPreviewName = "3ds_art/nds_ace_attorney_preview.png", primaryColor = Color.parseColor("#1E6091"),
                secondaryColor = Color.parseColor("#D9ED92")
            ),
            GridSlotItem(
                id = "demo_nds_chrono", slotIndex = 10, type = PlatformType.NDS,
                title = "时空之轮 DS (Chrono Trigger)", subtitle = "CHRONO TRIGGER DS",
                developer = "SQUARE ENIX", productCode = "NTR-YQUJ-JPN", assetIconName = "3ds_art/nds_chrono_icon.png",
                assetPreviewName = "3ds_art/nds_chrono_preview.png", primaryColor = Color.parseColor("#2EC4B6"),
                secondaryColor = Color.parseColor("#CBF3F0")
            ),
            GridSlotItem(
                id = "demo_nds_nsmb", slotIndex = 11, type = PlatformType.NDS,
                title = "新超级马力欧兄弟 DS", subtitle = "New Super Mario Bros. DS",
                developer = "Nintendo", productCode = "NTR-A2DJ-JPN", assetIconName = "3ds_art/nds_nsmb_icon.png",
                assetPreviewName = "3ds_art/nds_nsmb_preview.png", primaryColor = Color.parseColor("#F5A623"),
                secondaryColor = Color.parseColor("#E60012")
            )
        )

        // The declared slotIndex in each demo entry is replaced by its list position, so the order of
        // demoGames decides placement. The twelve entries land in slots 0 to 11.
        demoGames.forEachIndexed { index, demo ->
            slots[index] = demo.copy(slotIndex = index)
        }

        var nextSlot = 12
        // The index expression runs before the right-hand side, so nextSlot is already advanced
        // when the item is built. That makes nextSlot - 1 equal the index being written, here 12.
        // The same pattern keeps slotIndex and index in step for every later write.
        slots[nextSlot++] = GridSlotItem(
            id = "folder_emulators", slotIndex = nextSlot - 1, type = PlatformType.FOLDER,
            title = "模拟器与掌机工具箱", subtitle = "已安装的安卓模拟器与系统工具文件夹",
            developer = "Nintendo 3DS System", folderLetter = "模",
            primaryColor = Color.parseColor("#4EA8DE")
        )

        slots[nextSlot++] = GridSlotItem(
            id = "badge_slot_qblock", slotIndex = nextSlot - 1, type = PlatformType.BADGE,
            title = "问号砖块徽章", subtitle = "Nintendo Badge Arcade 桌面装饰",
            developer = "Badge Arcade", badgeId = "badge_qblock",
            primaryColor = Color.parseColor("#F5A623")
        )

        // Each package in this fixed list that is installed gets an app tile, in list order, until
        // the grid is full.
        val pm = context.packageManager
        val systemPackages = listOf(
            "com.quadatia.apollo", "org.azahar_emu.azahar",
            "io.github.lime3ds.android", "org.citra.citra_emu", "org.citra.citra_emu.canary",
            "org.citra.emu", "io.github.mandarine3ds.mandarine", "com.dsemu.drastic",
            "me.magnum.melonds", "me.magnum.melonds.nightly",
            "com.retroarch.aarch64", "com.retroarch", "com.android.settings"
        )

        for (pkg in systemPackages) {
            if (nextSlot >= TOTAL_SLOTS) break
            if (!EmulatorLauncher.isPackageInstalled(pm, pkg)) continue

            // If the label lookup fails, the package name is shown instead.
            val appName = try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (e: Exception) {
                pkg
            }

            slots[nextSlot++] = GridSlotItem(
                id = "app_$pkg",
                slotIndex = nextSlot - 1,
                type = PlatformType.ANDROID_APP,
                title = appName,
                subtitle = "掌机已安装应用 ($pkg)",
                developer = "Android Handheld",
                packageName = pkg,
                primaryColor = Color.parseColor("#00A8E8")
            )
        }

        return slots
    }

    // --- Real Installed Applications Querying ---
    fun queryAllInstalledApps(): List<GridSlotItem> {
        // Lists the launchable activities of other apps as app tiles. The launcher's own package
        // is excluded, only the first activity per package is kept, and the result is sorted by
        // lowercased label.
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // A PackageManager failure yields an empty list rather than an exception.
        val resolveList = try {
            pm.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            emptyList()
        }

        val ourPackage = context.packageName
        // Entries without activity info are skipped.
        return resolveList.mapNotNull { resolve ->
            val pkgName = resolve.activityInfo?.packageName ?: return@mapNotNull null
            if (pkgName == ourPackage) return@mapNotNull null
            val clsName = resolve.activityInfo?.name ?: ""

            val label = try {
                resolve.loadLabel(pm).toString()
            } catch (e: Exception) {
                pkgName
            }

            GridSlotItem(
                id = "app_${pkgName}_${clsName}",
                slotIndex = 0, // not placed in the grid here
                type = PlatformType.ANDROID_APP,
                title = label,
                subtitle = pkgName,
                developer = "Android App",
                packageName = pkgName,
                activityName = clsName,
                primaryColor = Color.parseColor("#00A8E8")
            )
        }.distinctBy { it.packageName }.sortedBy { it.title.lowercase() }
    }

    fun ensureMario3DLandShowcasePresent(slots: List<GridSlotItem>) {
        // Intentionally does nothing.
    }

    /**
     * One metadata record, with every field trimmed by the parser. sortBy is parsed and kept, but
     * lookups in this class do not use it.
     */
    data class PegasusEntry(
        val game: String = "",
        val file: String = "",
        val developer: String = "",
        val description: String = "",
        val sortBy: String = ""
    )

    /**
     * Result of inspecting a Pegasus metadata file for one platform.
     */
    data class PegasusFileInspection(
        val platformId: String,
        val primaryFilePath: String,
        val exists: Boolean,
        val fileSizeReadable: String,
        val detectedEncoding: String,
        val parsedGamesCount: Int,
        val parsedEntries: List<PegasusEntry>,
        val textPreview: String,
        val allDiscoveredPegasusFiles: List<String>
    )

    /**
     * Resolved media asset paths; an empty string means no asset.
     */
    data class ResolvedMediaAssets(
        val boxArtPath: String = "",
        val logoPath: String = "",
        val videoPath: String = "",
        val bannerAnimationPath: String = "",
        val cgfxPath: String = ""
    )

}
