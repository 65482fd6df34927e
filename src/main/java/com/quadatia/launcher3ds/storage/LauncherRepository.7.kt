package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.SharedPreferences
import com.quadatia.launcher3ds.model.GameCategory
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GridSlotItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class LauncherRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson: Gson = Gson()
    @Volatile private var cachedCategoryInclusions: MutableMap<String, MutableSet<String>>? = null
    @Volatile private var cachedCategoryExclusions: MutableMap<String, MutableSet<String>>? = null

    /**
     * Returns the cached instance itself; callers mutate it and then pass it to a save method.
     * JSON that is blank or fails to parse yields an empty map, and that empty map is cached until
     * the next save overwrites the stored value.
     */
    fun getCategoryInclusionsMap(): MutableMap<String, MutableSet<String>> {
        // The volatile field is read once into a local so the null check and the return see the
        // same map.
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

    private fun saveCategoryInclusionsMap(map: Map<String, Set<String>>) {
        // The cache is rebuilt as a fresh copy before the asynchronous apply(), so reads see the
        // new value immediately. Maps returned earlier no longer alias the cache.
        cachedCategoryInclusions = map.mapValues { it.value.toMutableSet() }.toMutableMap()
        prefs.edit().putString(KEY_CATEGORY_INCLUSIONS_MAP, gson.toJson(map)).apply()
    }

    private fun saveCategoryExclusionsMap(map: Map<String, Set<String>>) {
        cachedCategoryExclusions = map.mapValues { it.value.toMutableSet() }.toMutableMap()
        prefs.edit().putString(KEY_CATEGORY_EXCLUSIONS_MAP, gson.toJson(map)).apply()
    }

    /**
     * Lowercased and slash-normalized so one ROM path always yields the same key, e.g.
     * "D:\Roms\Zelda.3ds\" becomes "d:/roms/zelda.3ds". A blank romPath falls back to slot.id.
     */
    fun getGameIdentifier(slot: GridSlotItem): String {
        return if (slot.romPath.isNotBlank()) {
            slot.romPath.replace('\\', '/').trimEnd('/').lowercase()
        } else {
            slot.id
        }
    }

    private val builtInCategoriesMap: Map<String, GameCategory> by lazy {
        GameCategory.builtInEntries().associateBy { it.categoryId }
    }

    /**
     * Order matters: "all" or blank matches everything, then explicit inclusions, then exclusions,
     * then the slot's own categoryId, then the classifier. A custom category with no explicit
     * entries and no matching categoryId is always false.
     */
    fun isGameInCategory(catId: String, slot: GridSlotItem): Boolean {
        if (catId == "all" || catId.isBlank()) return true

        val inclusions = getCategoryInclusionsMap()[catId]
        val exclusions = getCategoryExclusionsMap()[catId]

        // A slot matches an entry by normalized path, by raw id, or by lowercased title, which are
        // the three keys addGameToCategory stores.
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

        // This is reached only if no exclusion matched, so an excluded game stays out even when
        // its categoryId names this category.
        if (slot.categoryId.equals(catId, ignoreCase = true)) return true

        val builtIn = builtInCategoriesMap[catId]
        // The classifier is consulted only for built-in ids other than ALL.
        return if (builtIn != null && builtIn != GameCategory.ALL) {
            GameCategoryClassifier.resolveCategoryId(slot) == catId
        } else {
            false
        }
    }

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
        // Stores all three keys so that a later rename of romPath or title still leaves one key
        // matching.
        saveCategoryInclusionsMap(inclusions)

        // 2. Make sure it is NOT banned (Exclusions)
        val exclusions = getCategoryExclusionsMap()
        // Exclusions are written back only when this category already has an entry.
        exclusions[catId]?.let {
            it.remove(identifier)
            it.remove(slot.id)
            if (slot.title.isNotBlank()) it.remove(slot.title.lowercase())
            saveCategoryExclusionsMap(exclusions)
        }
    }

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
        // The exclusion is saved even when nothing was included, so a game the classifier would
        // place here is kept out.
        saveCategoryExclusionsMap(exclusions)

        // Also clear the direct category mapping
        if (slot.categoryId.equals(catId, ignoreCase = true)) {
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
        // Values are clamped on read as well, so out-of-range stored values still come back in
        // 1..6.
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

    fun getPlayCoins(): Int {
        // Clamped to 0..300 on both read and write. The default of 128 falls within that range.
        return prefs.getInt(KEY_PLAY_COINS, 128).coerceIn(0, 300)
    }

    fun setPlayCoins(value: Int) {
        prefs.edit().putInt(KEY_PLAY_COINS, value.coerceIn(0, 300)).apply()
    }

    fun getStepsCount(): Int {
        // Only the setter clamps, which keeps the count from going below 0. The read returns the
        // stored value unclamped.
        return prefs.getInt(KEY_PEDOMETER_STEPS, 3650)
    }

    fun setStepsCount(value: Int) {
        prefs.edit().putInt(KEY_PEDOMETER_STEPS, value.coerceAtLeast(0)).apply()
    }

    companion object {
        private const val PREFS_NAME = "launcher_prefs"

        private const val KEY_LAST_MOUNTED_MEDIA_DIR = "last_mounted_media_dir"
        private const val KEY_THEME_ID = "theme_id"
        private const val KEY_CUSTOM_BGM_PATH = "custom_bgm_path"
        private const val KEY_GRID_ROWS = "grid_rows"
        private const val KEY_SWAP_SCREENS = "swap_screens_v2"
        private const val KEY_SPLIT_PREVIEW_ON_SINGLE_SCREEN = "split_preview_single_screen_v2"
        private const val KEY_SFX_VOLUME = "sfx_volume_percent_v2"
        private const val KEY_SFX_ENABLED = "sfx_enabled"
        private const val KEY_BGM_ENABLED = "bgm_enabled"
        private const val KEY_DEFAULT_3DS_EMU = "default_3ds_emu"
        private const val KEY_DEFAULT_NDS_EMU = "default_nds_emu"
        private const val KEY_PLAY_COINS = "play_coins"
        private const val KEY_PEDOMETER_STEPS = "pedometer_steps"

        private const val KEY_CATEGORY_INCLUSIONS_MAP = "category_inclusions_map_v2"
        private const val KEY_CATEGORY_EXCLUSIONS_MAP = "category_exclusions_map_v2"
    }
}
