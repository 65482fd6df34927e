package com.quadatia.launcher3ds.storage

import android.content.Context
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.parser.RomHeaderParser
import java.io.File
import java.util.Locale
import java.util.UUID

class LauncherRepository(private val context: Context) {

    fun scanRomDirectories(
        customDir: String? = null,
        removeDemoCards: Boolean = true,
        onProgress: ((Int, String, String) -> Unit)? = null
    ): Int {
        clearPegasusInspectionCache()
        onProgress?.invoke(5, "", "")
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
        candidateRoots.forEach { rootPath ->
            val root = File(rootPath)
            if (root.exists() && root.isDirectory) {
                collectRomFiles(root, supportedExtensions, romFiles, 4)
                root.parentFile?.takeIf { it.exists() && it.isDirectory }?.let { collectRomFiles(it, supportedExtensions, romFiles, 2) }
            }
        }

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
        val mediaRomMapByClean = mutableMapOf<String, File>()
        for (romFile in romFiles) {
            val baseName = romFile.nameWithoutExtension.trim()
            mediaRomMapByExact[baseName.lowercase(Locale.ROOT)] = romFile
            val titlePart = GameCategoryClassifier.splitGameFolderName(baseName).first
            mediaRomMapByClean[titlePart.lowercase(Locale.ROOT).replace(" ", "")] = romFile
        }

            val disabledMediaLibs = getDisabledMediaLibs()
                .map { it.replace("\\", "/").trimEnd(*charArrayOf()).lowercase(Locale.ROOT) }

            val mediaLibraryZones = findMediaContainerDirs(candidateRoots)
                .filter { directory ->
                    val normalized = directory.absolutePath
                        .replace("\\", "/")
                        .trimEnd(*charArrayOf())
                        .lowercase(Locale.ROOT)
                    disabledMediaLibs.none { disabled -> normalized.startsWith(disabled) }
                }
            if (mediaLibraryZones.isNotEmpty()) {
                val firstZonePath = mediaLibraryZones.first().absolutePath
                setLastMountedMediaDir(firstZonePath)
            }

            onProgress?.invoke(25, "", "${mediaLibraryZones.size} 个媒体资源库，准备解析封面与视频")

            // 单个游戏媒体目录的扫描结果
            class ScannedMediaItem(val folderName: String, val mediaDir: File, val platformId: String)

            // 扫描媒体资源容器，使用 LinkedHashMap 去重并保持顺序
            val mediaFoldersMap = LinkedHashMap<String, ScannedMediaItem>()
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

                libDir.listFiles()?.sortedBy { it.name.lowercase(Locale.ROOT) }?.forEach { subDirOrAsset ->
                    if (isSingleGameMediaDir(subDirOrAsset)) {
                        val folderName = subDirOrAsset.name
                        val platformId = PlatformCatalog.detectPlatformFromPath(subDirOrAsset.absolutePath).ifBlank { libPlatformId }
                        mediaFoldersMap.putIfAbsent(folderName.trim().lowercase(Locale.ROOT), ScannedMediaItem(folderName.trim(), subDirOrAsset, platformId))
                    }
                }
            }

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
                    slots[i] = GridSlotItem(id = "empty_$i", index = i, type = PlatformType.EMPTY)
                }
            }

            // 索引现有槽位，避免重复挂载
            val indexByTitle = HashMap<String, Int>()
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
                    val progress = 25 + (mediaDone.toFloat() / maxOf(mediaFolderCount, 1) * 50).toInt()
                    onProgress?.invoke(progress, "正在解析游戏封面与视频 (${mediaDone}/${mediaFolderCount})...", titleName)
                }

                val boxPath = listOf("boxFront.png", "boxfront.png", "boxFront.jpg", "cover.png").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val logoPath = listOf("logo.png", "wheel.png", "marquee.png").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val videoPath = listOf("video.mp4", "preview.mp4", "").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val bannerAnimationPath = listOf("banner_anim.mp4", "banner.mp4", "bannerAnimation.mp4", "").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }
                val cgfxPath = listOf("banner.cgfx", "banner_upper.cgfx").map { File(folderPath, it) }.firstOrNull { it.exists() && it.length() > 0 }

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

                val romPath = romExactDeep?.absolutePath ?: ""
                val platformId = if (romExactDeep != null) PlatformCatalog.detectPlatform(romExactDeep).ifBlank { info.platformId } else info.platformId
                if (romPath.isNotBlank()) {
                    usedRomPaths.add(romPath)
                }

                // 动态横幅与 CGFX 路径，缺失时从 ROM 所在目录补全
                var bannerAnimPathActual = bannerAnimationPath?.absolutePath ?: ""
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

                val existingIndex = indexByTitle[searchExact] ?: indexByTitle[searchAt]
                if (existingIndex != null && slots.indices.contains(existingIndex)) {
                    val existing = slots[existingIndex]
                    val needsUpdate = existing.boxArtPath != (boxPath?.absolutePath ?: "") ||
                        existing.logoPath != (logoPath?.absolutePath ?: "") ||
                        existing.videoPath != (videoPath?.absolutePath ?: "") ||
                        (bannerAnimPathActual.isNotBlank() && existing.bannerAnimationPath != bannerAnimPathActual) ||
                        (romPath.isNotBlank() && existing.romPath != romPath)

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
                    existing.publisher = existing.developer.ifBlank { publisherName }
                    existing.primaryColor = primaryThemeColor
                    existing.platformId = platformId
                    existing.categoryId = GameCategoryClassifier.classifyCategory(existing).id
                    if (needsUpdate) {
                        count++
                    }
                } else {
                    var freeIndex = slots.indexOfFirst { it.type == PlatformType.EMPTY }
                    if (freeIndex < 0) {
                        freeIndex = slots.size
                        slots.add(GridSlotItem(id = "empty_$freeIndex", index = freeIndex, type = PlatformType.EMPTY))
                    }
                    val pegasusMeta = findPegasusMetadata(titleName, cleanTitle, searchExact, searchAt, romPath, romExactDeep?.name.orEmpty())
                    val desc = pegasusMeta?.description.orEmpty()
                    val dev = pegasusMeta?.developer.orEmpty()

                    val item = GridSlotItem(
                        id = "media_${UUID.nameUUIDFromBytes(titleName.toByteArray(Charsets.UTF_8))}",
                        index = freeIndex,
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
            val standaloneRomCount = standaloneRoms.size
            var processedRomCount = 0
            standaloneRoms.forEach { romFile ->
                val romPath = romFile.absolutePath
                processedRomCount++
                if (processedRomCount % 3 == 0 || processedRomCount == standaloneRomCount) {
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
                val(cleanTitle, titleSubtitle) = GameCategoryClassifier.splitGameFolderName(
                    romMeta.title.ifBlank { romFile.nameWithoutExtension }
                )
                val(publisherName, primaryThemeColor) = GameCategoryClassifier.inferPublisherAndColor(cleanTitle)

                val(boxFileName, logoFileName) = matchBuiltInArtwork("$cleanTitle ${romFile.nameWithoutExtension}", platformType)

                val mediaDir = File(romFile.parentFile, "media/${romFile.nameWithoutExtension}")
                val boxPath = File(mediaDir, "boxFront.png").takeIf { it.exists() }?.absolutePath
                    ?: File(mediaDir, "boxfront.png").takeIf { it.exists() }?.absolutePath.orEmpty()
                val logoPath = File(mediaDir, "logo.png").takeIf { it.exists() }?.absolutePath.orEmpty()
                val videoPath = File(mediaDir, "video.mp4").takeIf { it.exists() }?.absolutePath.orEmpty()

                // 同级目录下名称匹配的文件用作 CGFX 与动态横幅
                val parentDir = romFile.parentFile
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

                var freeIndex = slots.indexOfFirst { it.type == PlatformType.EMPTY }
                if (freeIndex < 0) {
                    freeIndex = slots.size
                    slots.add(GridSlotItem(id = "empty_$freeIndex", index = freeIndex, type = PlatformType.EMPTY))
                }

                val item = GridSlotItem(
                    id = "" + UUID.randomUUID(),
                    index = freeIndex,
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
                    boxArtAssetName = if (finalBox.isBlank()) boxFileName else "",
                    logoAssetName = if (finalVideo.isBlank() && finalBox.isBlank()) logoFileName else "",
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
                if (item.type != PlatformType.EMPTY && item.categoryId.isBlank()) {
                    item.categoryId = GameCategoryClassifier.classifyCategory(item).id
                }
            }

            onProgress?.invoke(96, "正在整理卡槽并智能分类...", "${count}")
            saveRootSlots(slots)

            // *************************************************
            // 保存并持久化已挂载的游戏容器目录 (Mounted Game Directories)
            // *************************************************
            val existingDirs = LinkedHashSet(getMountedGameDirectories())
            for (item in slots) {
                if (!item.isDemo && item.type != PlatformType.EMPTY && item.romPath.isNotBlank()) {
                    val rootPath = extractEmulatorRootDir(item.romPath)
                    if (rootPath.isNotBlank() && !rootPath.lowercase(Locale.ROOT).contains("media") && File(rootPath).exists()) {
                        existingDirs.add(rootPath)
                    }
                }
            }
            saveMountedGameDirectories(existingDirs.toList())
            buildAndCacheMediaLibraries(slots, mediaLibraryZones)

            onProgress?.invoke(100, "游戏库加载就绪", "共发现并挂载 ${count}")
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

}
