package com.quadatia.launcher3ds.storage

import android.graphics.Color
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import java.io.File
import kotlin.math.max

class LauncherRepository {

    private fun matchBuiltInArtwork(
        query: String,
        platform: PlatformType
    ): Pair<String, String> {
        val lowerQuery = query.lowercase()
        // Checks run top to bottom and the first hit wins, so a query holding keywords from two
        // branches gets the earlier branch's pair. Keep narrow keywords above broad ones like
        // "ultra". Lowercasing only affects Latin letters; the Chinese keywords match as written.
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
        
        // Nothing matched: NDS gets one pair, and every other platform, EMPTY included, gets the
        // other.
        return if (platform == PlatformType.NDS) {
            "3ds_art/nds_nsmb_icon.png" to "3ds_art/nds_nsmb_preview.png"
        } else {
            "3ds_art/mario_3d_land_icon.png" to "3ds_art/mario_3d_land_preview.png"
        }
    }

    private fun collectRomFiles(
        dir: File,
        exts: Set<String>,
        out: MutableCollection<File>,
        maxDepth: Int
    ) {
        // The 5,000 cap is checked only on entry, so one directory can push past it (4,999 found
        // plus a folder with 300 matches gives 5,299).
        if (maxDepth < 0 || out.size >= 5_000) return
        // listFiles() gives null for unreadable entries; these are skipped, not reported.
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.isFile) {
                val extension = child.extension.lowercase()
                // Files of 1,024 bytes or less are ignored. File.extension has no dot and is
                // lowercased here, so exts must hold lowercase entries without dots.
                if (extension in exts && child.length() > 1024) {
                    out += child
                }
            } else if (child.isDirectory) {
                // Common system and media folders are pruned by name, ignoring case.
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
                // At maxDepth 0 this directory's files are still collected; its subfolders return
                // at once.
                collectRomFiles(child, exts, out, maxDepth - 1)
            }
        }
    }

    private fun normalizeSlots(input: List<GridSlotItem>): List<GridSlotItem> {
        // Empty input gives maxIndex 0, hence 180 slots.
        val maxIndex = input.maxOfOrNull { it.slotIndex } ?: 0
        // At least 180 slots, and always 12 empty ones past the highest index: a max index of 200
        // gives 212 slots.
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
            // Rewriting the index, filter and category on a copy leaves the caller's item
            // unchanged.
            val finalized = item.copy(slotIndex = safeIndex)
            if (finalized.customMainRetroFilter.isNullOrBlank()) {
                finalized.customMainRetroFilter = "AUTO"
            }
            // EMPTY slots keep whatever categoryId they already carry.
            if (finalized.type != PlatformType.EMPTY) {
                finalized.categoryId = GameCategoryClassifier.resolveCategoryId(finalized)
            }
            result[safeIndex] = finalized
        }
        return result
    }

    fun createInitialSlots(): List<GridSlotItem> {
        // Same 180 slots as the minimum in normalizeSlots.
        return List(180) { index ->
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
        // Video, banner and logo fall back to bundled asset URIs. Cover and icon fall back to ""
        // instead.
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
            systemLabel = "3DS",
            displayTitleZh = "超级马里奥 3D大陆",
            displayTitleEn = "Super Mario 3D Land (3DS 原版 3D 横幅演示)",
            publisher = "Nintendo",
            titleId = "CTR-P-AREJ",
            filePath = cciPath,
            bannerPathOrUrl = coverPath,
            logoPathOrUrl = extractedLogoPath,
            videoPoster480Path = extractedVideoPath,
            videoPreview1080Path = videoPath,
            bannerCgfxPath = cgfxPath,
            previewPathOrUrl = iconPath,
            iconPathOrUrl = "3ds_art/mario_3d_land_icon.png",
            heroBackgroundPathOrUrl = "3ds_art/mario_3d_land_preview.png",
            minIosVersion = 64,
            aspectRatio = 1280,
            bannerColor = Color.parseColor("#E60012"),
            accentColor = Color.parseColor("#FFD166"),
            isFavorite = false,
            customMainRetroFilter = "AUTO"
        )
        // Resolved after construction because the category is computed from the finished item, as
        // in normalizeSlots.
        item.categoryId = GameCategoryClassifier.resolveCategoryId(item)
        return item
    }

}
