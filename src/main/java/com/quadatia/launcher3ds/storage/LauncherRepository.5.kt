package com.quadatia.launcher3ds.storage

import android.content.Context
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.parser.RomHeaderParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LauncherRepository(private val context: Context) {

    private val pegasusMetadataCache = ConcurrentHashMap<String, PegasusEntry>()

    /**
     * Quét một thư mục đơn lẻ và gộp các ROM cùng thư mục media tìm được vào các ô gốc.
     * Quét mở rộng tối đa 4 cấp thư mục bên dưới để dò tìm ROM và tựa game.
     */
    fun scanSingleDirectoryAndMerge(dir: File): Int {
        if (!dir.exists() || !dir.isDirectory) return 0

        // A media folder that can back a single game card.
        data class MediaGameItem(val folderName: String, val mediaDir: File, val platformId: String)

        // 1. Find media containers near the selected directory
        val mediaContainers = findCandidateMediaContainers(dir)

        // 2. Collect local ROM files down to 4 levels deep
        val collectedRoms = mutableSetOf<File>()
        val targetExts = setOf("", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "")
        collectRomFiles(dir, targetExts, collectedRoms, maxDepth = 4)

        // 3. Look for ROM subfolders beside the selected directory (like a "Roms" directory sibling)
        dir.parentFile?.let { parent ->
            val romsDir = listOf(File(parent, "roms"), File(parent, "Roms"), File(parent, ""))
            romsDir.forEach { rd ->
                if (rd.exists() && rd.isDirectory) {
                    collectRomFiles(rd, targetExts, collectedRoms, maxDepth = 4)
                }
            }
        }

        val romList = collectedRoms.toList()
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
        val romFuzzyPairs = romList.map { file ->
            file to (romByFuzzy.entries.firstOrNull { it.value == file }?.key ?: normalizeForFuzzy(file.nameWithoutExtension))
        }

        // 4. Resolve each media folder as a candidate standalone game card.
        val derivedMediaItems = mutableMapOf<String, MediaGameItem>()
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
            val containerPlatformId = PlatformCatalog.detectPlatform(container)
                .ifBlank { PlatformCatalog.normalizeId(container.name) }
                .ifBlank { "" }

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
        derivedMediaItems.values.forEach { item ->
            val matchName = item.folderName.trim()
            val mediaDir = item.mediaDir
            val platformIdStr = item.platformId
            val platformTypeStr = if (platformIdStr == "") PlatformType.NDS else PlatformType.N3DS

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

            val directRomFile = listOf(
                romByName[lowerBasic],
                romByTitle[titleCompact],
                romByFuzzy[fuzzyMatchName]
            ).firstOrNull { it != null }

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
            if (romPathVal.isNotBlank()) {
                mediaBackedRomPaths.add(romPathVal.replace('\\', '/').trimEnd(*charArrayOf()).lowercase())
            }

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
                val emptyIndex = loadedSlots.indexOfFirst { it.type == PlatformType.EMPTY }.let { index ->
                    if (index >= 0) index
                    else {
                        val newIdx = loadedSlots.size
                        loadedSlots.add(GridSlotItem(id = "empty_$newIdx", index = newIdx, type = PlatformType.EMPTY))
                        newIdx
                    }
                }

                val matchedIdm = "media_${UUID.nameUUIDFromBytes(matchName.toByteArray(Charsets.UTF_8))}"
                val newSlot = GridSlotItem(
                    id = matchedIdm,
                    index = emptyIndex,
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
                    categoryId = GameCategoryClassifier.classifyCategory(this).id
                }
                loadedSlots[emptyIndex] = newSlot
                updatedCount++
            }
        }

        // 6. Fallback: give every remaining ROM its own tile, or refresh the tile that already holds it.
        val unmatchedRoms = romList.filter { rom ->
            val normalizedRom = rom.absolutePath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
            normalizedRom !in mediaBackedRomPaths
        }

        for (rom in unmatchedRoms) {
            val normalizedRomPath = rom.absolutePath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase()
            val existingSlot = loadedSlots.firstOrNull {
                it.type != PlatformType.EMPTY && !it.isDemo && it.romPath.replace('\\', '/').trimEnd(*charArrayOf()).lowercase() == normalizedRomPath
            }

            val emptyIndex = loadedSlots.indexOfFirst { it.type == PlatformType.EMPTY }.let { index ->
                if (index >= 0) index
                else {
                    val newIdx = loadedSlots.size
                    loadedSlots.add(GridSlotItem(id = "empty_$newIdx", index = newIdx, type = PlatformType.EMPTY))
                    newIdx
                }
            }

            val defaultPlatformId = PlatformCatalog.detectPlatform(rom)
                .ifBlank { PlatformCatalog.detectPlatformFromPath(rom.parentFile?.absolutePath ?: "") }
                .ifBlank { "" }
            val defaultPlatformType = if (defaultPlatformId == "") PlatformType.NDS else PlatformType.N3DS
            val fallbackMeta = RomHeaderParser.parseRomFile(context, rom)
            val fallbackTitle = fallbackMeta.title.ifBlank { rom.nameWithoutExtension }
            val fallbackPair = GameCategoryClassifier.splitGameFolderName(fallbackTitle)
            val storedTitle = fallbackPair.first
            val storedSubtitle = fallbackPair.second
            val colorPair = GameCategoryClassifier.inferPublisherAndColor(storedTitle)
            val colorPublisher = colorPair.first
            val defaultColor = colorPair.second
            val resolvedMedia = resolveMediaAssetsForRom(rom, fallbackMeta.title, fallbackMeta.productCode)
            val mappedBoxArt = resolvedMedia.boxArtPath.takeIf { it.isNotBlank() }
                ?: fallbackMeta.iconCachePath.takeIf { it.isNotBlank() && File(it).exists() }
                ?: resolvedMedia.boxArtPath
            val mappedLogoArt = resolvedMedia.logoPath
            val mappedVideoArt = resolvedMedia.videoPath
            val mappedBannerAnim = resolvedMedia.bannerAnimationPath
            val mappedCgfx = resolvedMedia.cgfxPath
            val (builtInArtId, builtInArtPath) = matchBuiltInArtwork(storedTitle + " " + rom.nameWithoutExtension, defaultPlatformType)
            val coverMetadata = findPegasusMetadata(rom.nameWithoutExtension, storedTitle, rom.absolutePath, rom.name)
            val coverDescription = coverMetadata?.description ?: ""
            val coverDeveloper = coverMetadata?.developer ?: ""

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
                val newId = "" + UUID.randomUUID()
                val newSlot = GridSlotItem(
                    id = newId,
                    index = emptyIndex,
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
                    screenshotPath = null,
                    iconCachePath = fallbackMeta.iconCachePath,
                    builtInArtId = builtInArtId,
                    builtInArtPath = builtInArtPath,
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

        if (updatedCount > 0) {
            saveRootSlots(loadedSlots)
        }
        return updatedCount
    }
}
