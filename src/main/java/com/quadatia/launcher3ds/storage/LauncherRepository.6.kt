package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.quadatia.launcher3ds.emulator.EmulatorLauncher
import com.quadatia.launcher3ds.model.CustomCategoryItem
import com.quadatia.launcher3ds.model.GameCategory
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.UpperDisplayMode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LauncherRepository(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson = Gson()
) {

    @Volatile
    private var cachedCustomCategories: MutableList<CustomCategoryItem>? = null

    @Volatile
    private var cachedEnabledPlatforms: Set<String>? = null

    private val pegasusInspectionCache = ConcurrentHashMap<String, PegasusFileInspection>()

    // ─── اختيار المنصات المطلوبة ───────────────────────────────────────────────
    fun getEnabledPlatforms(): Set<String> {
        // The cache is filled on first read and replaced by saveEnabledPlatforms.
        cachedEnabledPlatforms?.let { return it }
        val jsonStr = prefs.getString("enabled_platforms_v1", null)
        val list = if (!jsonStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Set<String>>() {}.type
                val parsed: Set<String>? = gson.fromJson(jsonStr, type)
                // An empty set, null, or unparsable JSON all fall back to 3DS alone; stored ids
                // are normalized so lookups match the catalog ids.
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

    fun saveEnabledPlatforms(platforms: Set<String>) {
        val normalized = platforms.map { PlatformCatalog.normalizeId(it) }.toSet()
        // The cache is set before the asynchronous apply(), so reads on this instance see the new
        // set at once.
        cachedEnabledPlatforms = normalized
        prefs.edit().putString("enabled_platforms_v1", gson.toJson(normalized)).apply()
    }

    fun clearPegasusInspectionCache() {
        pegasusInspectionCache.clear()
    }

    // ─── تعيين محاكي مفضل لكل منصة على حدة (Platform-Specific Emulator Routing) ────
    fun getPlatformEmulator(platformId: String): String {
        // Resolution order: user mapping, saved 3DS/NDS default, detected installed emulator, then
        // the catalog default. Each of the first three counts only if installed.
        val normalizedId = PlatformCatalog.normalizeId(platformId)
        
        // 1. إذا خصص المستخدم محاكياً خاصاً لهذه منصة استخدمه (بشرط أنه مثبت)
        val map = getPlatformEmulatorMap()
        if (map.containsKey(normalizedId)) {
            // A blank mapping, as stored by setPlatformEmulator with "", falls through to the next
            // step.
            val pkg = map[normalizedId] ?: ""
            if (pkg.isNotBlank() && EmulatorLauncher.isPackageInstalled(context.packageManager, pkg)) {
                return pkg
            }
        }
        
        // 2. المحاكي الافتراضي المحفوظ لمنصتي 3DS و NDS (بشرط أنه مثبت)
        if (normalizedId == "3DS" && default3dsEmulatorPkg.isNotBlank() && 
            EmulatorLauncher.isPackageInstalled(context.packageManager, default3dsEmulatorPkg)) {
            return default3dsEmulatorPkg
        }
        if (normalizedId == "NDS" && defaultNdsEmulatorPkg.isNotBlank() && 
            EmulatorLauncher.isPackageInstalled(context.packageManager, defaultNdsEmulatorPkg)) {
            return defaultNdsEmulatorPkg
        }

        // 3. على حسب معايير البحث المتخصصة للمنصة ابحث عن أي محاكي يدعمها مثبت في الجهاز
        val detected = EmulatorLauncher.findInstalledEmulatorForPlatform(context, normalizedId)
        if (detected.isNotBlank()) {
            // Detection results for 3DS and NDS are remembered so later calls stop at step 2.
            if (normalizedId == "3DS") default3dsEmulatorPkg = detected
            if (normalizedId == "NDS") defaultNdsEmulatorPkg = detected
            return detected
        }
        
        // 4. عند عدم وجود محاكي مثبت أعد الحزمة الافتراضية المعرّفة للمنصة
        val def = PlatformCatalog.getById(normalizedId)?.defaultEmulatorPkg ?: ""
        return def
    }

    fun setPlatformEmulator(platformId: String, pkg: String) {
        val normalizedId = PlatformCatalog.normalizeId(platformId)
        // Reads the whole map, changes one entry, and writes it back, so other platforms keep
        // their mappings.
        val map = getPlatformEmulatorMap().toMutableMap()
        map[normalizedId] = pkg
        prefs.edit().putString("platform_emulators_map_v1", gson.toJson(map)).apply()
        
        if (normalizedId == "3DS") default3dsEmulatorPkg = pkg
        if (normalizedId == "NDS") defaultNdsEmulatorPkg = pkg
    }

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
    fun setShowUpperBoxart(value: Boolean) = prefs.edit().putBoolean("show_upper_boxart_v1", value).apply()

    fun getShowUpperLogo(): Boolean = prefs.getBoolean("show_upper_logo_v2", true)
    fun setShowUpperLogo(value: Boolean) = prefs.edit().putBoolean("show_upper_logo_v2", value).apply()

    /**
     * Any stored id outside 0 until entries.size, including the missing-value -1, falls back to
     * BOXART_3D.
     */
    fun getUpperDisplayMode(): UpperDisplayMode {
        val id = prefs.getInt("upper_display_mode_v3", -1)
        if (id in 0 until UpperDisplayMode.entries.size) {
            return UpperDisplayMode.fromId(id)
        }
        // الوضع الافتراضي عند غياب قيمة محفوظة صالحة
        return UpperDisplayMode.BOXART_3D
    }

    fun setUpperDisplayMode(mode: UpperDisplayMode) {
        // Also writes the two older boolean keys so they match the mode: boxart is on only for
        // BOXART_3D and DUAL_HYBRID, and the logo is off only for BOXART_3D and CINEMA_PURE.
        prefs.edit()
            .putInt("upper_display_mode_v3", mode.modeId)
            .putBoolean("show_upper_boxart_v1", mode == UpperDisplayMode.BOXART_3D || mode == UpperDisplayMode.DUAL_HYBRID)
            .putBoolean("show_upper_logo_v2", mode != UpperDisplayMode.BOXART_3D && mode != UpperDisplayMode.CINEMA_PURE)
            .apply()
    }

    fun cycleNextUpperDisplayMode(): UpperDisplayMode {
        val current = getUpperDisplayMode()
        // Wraps around, so the last entry cycles back to the first.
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
     * Both read and write clamp to 10..80, e.g. a stored 95 reads as 80.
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
        // Returns the cached list itself, so callers that change it change the cache directly;
        // saveCustomCategories then replaces the cache with a fresh copy.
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
        list.removeAll { it.id == "all" }
        list.add(0, all)
        // مزامنة الترقيم التصاعدي
        list.forEachIndexed { index, item -> item.sortOrder = index }
        cachedCustomCategories = list
        return list
    }

    /**
     * Applies the same "all"-first and renumbering rules as the loader, so the cache and the
     * stored list hold the same order.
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

    fun addCustomCategory(
        displayName: String,
        isSeries: Boolean,
        symbol: String = "🏷️",
        color: Int = Color.parseColor("#0284C7")
    ): CustomCategoryItem {
        val list = getCustomCategories()
        // The id is "cat_" followed by the first 8 characters of a random UUID, e.g.
        // "cat_1a2b3c4d".
        val id = "cat_" + UUID.randomUUID().toString().take(8)
        // Names longer than 5 characters are cut to 4, e.g. "Racing" becomes "Raci"; "Arena" stays
        // whole.
        val shortName = if (displayName.length > 5) displayName.take(4) else displayName
        val newCat = CustomCategoryItem(
            id = id,
            displayName = displayName,
            shortName = shortName,
            regionLabel = if (isSeries) "SERIES" else "GENRE",
            accentColor = color,
            badgeSymbol = symbol,
            isSystemPreset = false,
            series = isSeries,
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
        target.shortName = if (displayName.length > 5) displayName.take(4) else displayName
        target.series = isSeries
        target.badgeSymbol = symbol
        target.accentColor = color
        saveCustomCategories(list)
    }

    fun deleteCustomCategory(id: String): Boolean {
        val list = getCustomCategories()
        // Returns false when the id is absent or is "all"; nothing is written in that case.
        val removed = list.removeAll { it.id == id && it.id != "all" } // لا يمكن حذف التصنيف الأساسي "الكل"
        if (removed) {
            saveCustomCategories(list)
        }
        return removed
    }

    fun moveCategoryUp(index: Int): Boolean {
        val list = getCustomCategories()
        // Index 1 is the first movable item; moving it up would push "all" out of index 0.
        if (index <= 1 || index >= list.size) return false // لا يمكن نقل "الكل"
        val item = list.removeAt(index)
        list.add(index - 1, item)
        saveCustomCategories(list)
        return true
    }

    fun moveCategoryDown(index: Int): Boolean {
        val list = getCustomCategories()
        // Index 0 is "all", and the last index has nowhere lower to go.
        if (index <= 0 || index >= list.size - 1) return false // لا يمكن نقل "الكل" ولا خفض آخر عنصر
        val item = list.removeAt(index)
        list.add(index + 1, item)
        saveCustomCategories(list)
        return true
    }

    fun resetCategoriesToDefault() {
        saveCustomCategories(CustomCategoryItem.defaultCategories().toMutableList())
    }
}
