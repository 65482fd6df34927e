package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.quadatia.launcher3ds.model.FriendProfile
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GameNoteData
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.NotificationItem
import com.quadatia.launcher3ds.model.PlatformType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max

// Reads and writes the launcher's persisted data: root grid slots, folder items,
// the friend profile, game notes and notifications, stored as JSON in shared preferences.
class LauncherRepository(context: Context) {

    /**
     * apply() writes to disk asynchronously; the in-memory preferences reflect the change at once.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("game_console_prefs", Context.MODE_PRIVATE)
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    companion object {
        private const val KEY_ROOT_SLOTS = "grid_slots_v2"
        private const val KEY_FOLDER_ITEMS = "folder_items_v2"
        private const val KEY_FRIEND_PROFILE = "friend_profile"
        private const val KEY_GAME_NOTES_MAP = "game_notes_map"
        private const val KEY_NOTIFICATIONS_LIST = "notifications_list"
    }

    fun loadRootSlots(): List<GridSlotItem> {
        val json = prefs.getString(KEY_ROOT_SLOTS, null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<GridSlotItem?>>() {}.type
                val fromJson: List<GridSlotItem?> = gson.fromJson(json, type)
                // A stored empty list is treated like missing data and replaced by the initial
                // slots.
                if (fromJson.isNotEmpty()) {
                    val itemsList = fromJson.filterNotNull() // 去除潜在的 null 项

                    // 为现有 GridSlotItem 补齐各项筛镜默认参数
                    itemsList.forEach {
                        if (it.customMainRetroFilter.isNullOrBlank()) {
                            it.customMainRetroFilter = "AUTO"
                        }
                    }

                    // Placeholders become EMPTY at the same index, so every other item keeps its
                    // position when no demo rebuild follows.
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
                        // One demo marker anywhere triggers a full rebuild that drops every demo
                        // item, empty slot and Android app, not just the marked item.
                        it.isDemo ||
                        it.id == "folder_emulators" ||
                        it.id == "badge_slot_qblock"
                    }
                    
                    val filteredSlots = if (!hasDemo) {
                        cleanedItems.toMutableList()
                    } else {
                        // 过滤掉演示预设项、空位与 Android 应用
                        val realApps = cleanedItems.filter { 
                            !it.isDemo && 
                            it.type != PlatformType.EMPTY && 
                            it.type != PlatformType.ANDROID_APP && 
                            it.id != "folder_emulators" && 
                            it.id != "badge_slot_qblock" 
                        }
                        
                        // 动态调整网格容量：总长度等于 max(180, 真实 App 数量 + 12)
                        val requiredTotal = max(180, realApps.size + 12)
                        // Grid length is max(180, real count + 12): 5 real apps give 180 slots,
                        // 200 give 212, so at least 12 empty slots always follow the compacted
                        // items.
                        val compactSlots = MutableList(requiredTotal) { index ->
                            GridSlotItem(id = "empty_$index", slotIndex = index, type = PlatformType.EMPTY)
                        }
                        
                        // 紧凑排列保留的项目，消除间隙
                        realApps.forEachIndexed { newIndex, sourceItem ->
                            val copiedItem = sourceItem.copy(slotIndex = newIndex)
                            // platformId is refreshed before resolveCategoryId so the classifier
                            // receives the updated copy.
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

                    filteredSlots.forEach {
                        // Empty slots, folders and badges are never reclassified; every other item
                        // has platformId and categoryId recomputed on each load.
                        if (it.type != PlatformType.EMPTY && it.type != PlatformType.FOLDER && it.type != PlatformType.BADGE) {
                            it.platformId = it.effectivePlatform
                            it.categoryId = GameCategoryClassifier.resolveCategoryId(it)
                        }
                    }

                    // Loading writes the cleaned list back, so cleanup and compaction are
                    // persisted and later loads find no demo markers.
                    saveRootSlots(filteredSlots)
                    return filteredSlots
                }
            } catch (e: Exception) {
                // Parse failures fall through to the initial slots, which overwrite the stored
                // value.
                Log.e("LauncherRepository", "Error deserializing root slots, fallback to initial slots", e)
            }
        }
        val initialSlots = createInitialSlots()
        saveRootSlots(initialSlots)
        return initialSlots
    }

    /**
     * Every save goes through normalizeSlots, including the one made while loading.
     */
    fun saveRootSlots(slots: List<GridSlotItem>) {
        val normalized = normalizeSlots(slots)
        prefs.edit().putString(KEY_ROOT_SLOTS, gson.toJson(normalized)).apply()
    }

    fun loadFolderItems(): List<GridSlotItem> {
        // Missing or unreadable folder data yields an empty list, and nothing is written back.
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

    fun loadGameNote(gameId: String, gameTitle: String): GameNoteData {
        val allNotes = loadAllGameNotes()
        // A note for an unknown game is created here but stored only once saveGameNote is called.
        return allNotes[gameId] ?: GameNoteData(gameId = gameId, gameTitle = gameTitle)
    }

    fun saveGameNote(note: GameNoteData) {
        val allNotes = loadAllGameNotes()
        // The caller's note object is modified, and the whole map is reread and rewritten on each
        // save.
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

    fun loadNotifications(): MutableList<NotificationItem> {
        val json = prefs.getString(KEY_NOTIFICATIONS_LIST, null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<MutableList<NotificationItem>>() {}.type
                val list: MutableList<NotificationItem> = gson.fromJson(json, type)
                // An empty stored list is reset to the two default notifications, so clearing all
                // notifications brings the defaults back on the next load.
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
                sendTime = now,
                body = "• 上屏为无界沉浸状态栏与 3D 实机游戏预览舞台，下屏为触控卡带网格与五大 3DS 系统图标。\n• 点击下屏左上角「HOME菜单设置」可切换 6 款 3DS 主题、扫描本地 .3ds/.cia/.nds 游戏 ROM、一键互换上下屏映射！",
                spotPass = true
            ),
            NotificationItem(
                id = "notif_streetpass",
                title = "【擦肩通信】恭喜遇见双屏掌机玩家！",
                sender = "擦肩 Mii 广场",
                sendTime = now,
                body = "绿灯亮起！您已获得 128 枚 3DS 游戏币，可在下屏顶栏「Miiverse 与徽章」中将马力欧、塞尔达、精灵球等徽章装饰到桌面空白卡槽上。",
                spotPass = false
            )
        )
        saveNotifications(defaultNotifs)
        return defaultNotifs
    }

    fun saveNotifications(list: List<NotificationItem>) {
        prefs.edit().putString(KEY_NOTIFICATIONS_LIST, gson.toJson(list)).apply()
    }

    fun addNotification(title: String, sender: String, body: String, isSpotPass: Boolean = true) {
        val list = loadNotifications()
        val newItem = NotificationItem(
            id = UUID.randomUUID().toString(),
            title = title,
            sender = sender,
            sendTime = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date()),
            body = body,
            spotPass = isSpotPass,
            isRead = false
        )
        // Newest first, then trimmed to 30, so the oldest entries beyond that are dropped
        // permanently.
        list.add(0, newItem) // Add to top
        // Keep only the latest 30 notifications
        saveNotifications(list.take(30))
    }

}
