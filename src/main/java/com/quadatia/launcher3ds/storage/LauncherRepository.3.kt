package com.quadatia.launcher3ds.storage

import android.content.SharedPreferences
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.MediaLibraryItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

class LauncherRepository(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {

    companion object {
        private const val KEY_CUSTOM_ROM_DIRS = "custom_rom_dirs"
        private const val KEY_DISABLED_MEDIA_LIBS = "disabled_media_libraries_v1"
        private const val KEY_HIDE_GAMES_WITHOUT_COVER = "hide_games_without_cover_v1"
        private const val KEY_MOUNTED_GAME_DIRS = "manual_mounted_game_dirs_v2"
        private const val KEY_CACHED_MEDIA_LIBRARIES = "cached_media_libraries_v3"
    }

    @Volatile private var cachedMediaContainers: List<File>? = null
    @Volatile private var cachedMediaLibraries: List<MediaLibraryItem>? = null
    fun setMediaLibraryEnabled(path: String, enabled: Boolean) {
        val normalizedTarget = path.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
        val disabled = getDisabledMediaLibs().map { it.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() }.toMutableSet()
        if (enabled) {
            disabled.remove(normalizedTarget)
            disabled.removeIf { it == "$normalizedTarget/3ds" || it == "$normalizedTarget/roms" }
        } else {
            disabled.add(normalizedTarget)
        }
        prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(disabled)).apply()
        
        // Update the cached libraries in memory
        cachedMediaLibraries?.let { list ->
            cachedMediaLibraries = list.map { 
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
            val allPaths = getMountedGameDirectories().map { it.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() }.toSet()
            prefs.edit().putString(KEY_DISABLED_MEDIA_LIBS, gson.toJson(allPaths)).apply()
            cachedMediaLibraries?.let { list -> cachedMediaLibraries = list.map { it.copy(isEnabled = false) } }
        }
    }
    fun getHideGamesWithoutCover(): Boolean = prefs.getBoolean(KEY_HIDE_GAMES_WITHOUT_COVER, false)
    fun setHideGamesWithoutCover(value: Boolean) = prefs.edit().putBoolean(KEY_HIDE_GAMES_WITHOUT_COVER, value).apply()

    fun hasValidCover(slot: GridSlotItem): Boolean {
        if (slot.isDemo) return true
        if (slot.type == PlatformType.EMPTY) return false
        if (slot.type == PlatformType.ANDROID_APP || slot.type == PlatformType.FOLDER || slot.type == PlatformType.BADGE) return true

        if (slot.boxArtPath.isNotBlank() && File(slot.boxArtPath).let { it.exists() && it.length() > 0 }) return true
        if (slot.iconCachePath.isNotBlank() && File(slot.iconCachePath).let { it.exists() && it.length() > 0 }) return true

        return false
    }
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

        val platform = PlatformCatalog.detectPlatform(File(normalized))
        val currentEnabled = getEnabledPlatforms().toMutableSet()
        if (platform.isNotBlank()) {
            currentEnabled.add(platform)
            saveEnabledPlatforms(currentEnabled)
        }

        val added = scanSingleDirectoryAndMerge(File(normalized))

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

        getDiscoveredMediaLibraries(forceRefresh = true)
        return added
    }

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
                    val deep = File(child, "${child.name} media/${child.name}/media")
                    if (deep.exists() && deep.isDirectory) candidates.add(deep)
                }
            }
        }
        targetDir.parentFile?.let { parent ->
            File(parent, "media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "3DS media/3DS/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "3DS media/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "${targetDir.name} media/${targetDir.name}/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
            File(parent, "${targetDir.name} media/media").takeIf { it.exists() && it.isDirectory }?.let { candidates.add(it) }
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
        cachedMediaContainers?.let { cached -> candidates.addAll(cached) }
        return candidates.filter { it.exists() && it.isDirectory }
    }
}
