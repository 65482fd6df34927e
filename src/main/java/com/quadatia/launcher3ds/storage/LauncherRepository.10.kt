package com.quadatia.launcher3ds.storage

import android.content.SharedPreferences
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.MediaLibraryItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.google.gson.Gson
import java.io.File

class LauncherRepository(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {

    companion object {
        private const val KEY_CACHED_MEDIA_LIBS = "cached_media_libraries_v3"
    }

    @Volatile private var cachedMediaLibraries: List<MediaLibraryItem>? = null

    /** 带有深度限制的文件系统深度探测 */
    private fun inspectDir(set: LinkedHashSet<File>, dir: File, depth: Int) {
        if (depth < 0 || !dir.exists() || !dir.isDirectory) return
        val name = dir.name
        if (name.startsWith(".") || name.equals("Android", ignoreCase = true)) return

        if (isSingleGameMediaDir(dir)) {
            dir.parentFile?.let { set.add(it) }
            return
        }

        val mediaDir = File(dir, "media")
        if (mediaDir.exists() && mediaDir.isDirectory) {
            if (mediaDir.listFiles()?.firstOrNull { isSingleGameMediaDir(it) } != null) {
                set.add(mediaDir)
            }
        }

        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.isDirectory && isSingleGameMediaDir(child)) {
                set.add(dir)
                break
            }
        }

        if (depth > 0) {
            for (child in children) {
                if (child.isDirectory && !child.name.startsWith(".") && !child.name.equals("Android", ignoreCase = true)) {
                    inspectDir(set, child, depth - 1)
                }
            }
        }
    }

    fun matchesLibraryPath(slot: GridSlotItem, libPath: String): Boolean {
        val l = libPath.replace('\\', '/').trimEnd('/').lowercase()

        // 1. 内部挂载物理路径对齐 (绝对精确)
        val romL = slot.romPath.replace('\\', '/').trimEnd('/').lowercase()
        if (romL.isNotBlank() && (romL.startsWith("$l/") || romL == l)) return true

        val boxL = slot.boxArtPath.replace('\\', '/').trimEnd('/').lowercase()
        if (boxL.isNotBlank() && (boxL.startsWith("$l/") || boxL == l)) return true

        val idL = slot.id.replace('\\', '/').trimEnd('/').lowercase()
        if (idL.contains('/') && (idL.startsWith("$l/") || idL == l)) return true

        // 2. 同名 Media 媒体文件夹模糊对齐
        val folderName = l.substringAfterLast('/')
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
        if (libPlatform.isNotBlank() && slot.effectivePlatform.equals(libPlatform, ignoreCase = true)) {
            val libIsExternal = l.contains("storage/") && !l.contains("emulated/0")
            val romIsExternal = (romL.isNotBlank() && romL.contains("storage/") && !romL.contains("emulated/0")) ||
                                (boxL.isNotBlank() && boxL.contains("storage/") && !boxL.contains("emulated/0"))
            if (libIsExternal == romIsExternal) {
                return true
            }
        }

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

        val targetSegmentName = targetFile.name.lowercase()
        if (targetSegmentName == "media" || targetSegmentName.contains("media") || targetSegmentName == "roms" || targetSegmentName == "games") {
            return ""
        }

        return normalizedPath
    }

    // ====================== 稳定的媒体目录缓存 ======================
    fun buildAndCacheMediaLibraries(slots: List<GridSlotItem>, mediaContainers: Collection<File> = emptyList()): List<MediaLibraryItem> {
        return getDiscoveredMediaLibraries(forceRefresh = true)
    }

    fun getDiscoveredMediaLibraries(forceRefresh: Boolean = false): List<MediaLibraryItem> {
        val roots = getMountedGameDirectories()
        val disabled = getDisabledMediaLibs()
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
            prefs.edit().putString(KEY_CACHED_MEDIA_LIBS, json).apply()
        } catch (e: Exception) {}
        return fresh
    }
}
