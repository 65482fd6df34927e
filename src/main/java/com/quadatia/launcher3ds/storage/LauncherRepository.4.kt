package com.quadatia.launcher3ds.storage

import android.content.Context
import com.quadatia.launcher3ds.model.GameCategoryClassifier
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.parser.RomHeaderParser
import java.io.File

class LauncherRepository(private val context: Context) {

    companion object {
        private val TOP_COVER_PNG_NAMES = listOf(
            "boxFront.png",
            "boxfront.png",
            "boxFront.jpg",
            "cover.png",
            "cover.jpg",
            "front.png",
            "box.png"
        )

        private val TOP_COVER_VIDEO_NAMES = listOf(
            "video.mp4",
            "preview.mp4",
            "snap.mp4",
            "video.webm"
        )

        private val TOP_LOGO_NAMES = listOf(
            "logo.png",
            "wheel.png",
            "marquee.png",
            "title.png"
        )

        private val BANNER_ANIMATION_NAMES = listOf(
            "banner_anim.mp4",
            "banner.mp4",
            "bannerAnimation.mp4",
            "横幅渲染.mp4"
        )

        private val CGFX_NAMES = listOf(
            "banner.cgfx",
            "banner_upper.cgfx"
        )
    }

    fun resolveMediaAssetsForRom(
        romFile: File,
        metaTitle: String,
        productCode: String
    ): ResolvedMediaAssets {
        val romBase = romFile.nameWithoutExtension
        val baseTitle = GameCategoryClassifier.splitGameFolderName(metaTitle.ifBlank { romBase }).component1()

        // Media placed directly next to the ROM takes precedence over media folders.
        val romDir = romFile.parentFile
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
            // This early return fills only cover, logo and video; banner animation and CGFX are
            // never taken from the ROM folder.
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

        // LinkedHashSet drops repeated roots and keeps their search order.
        val searchRoots = LinkedHashSet(findCandidateMediaContainers(romFile))
        val fuzzyQueries = listOf(romBase, metaTitle, baseTitle).filter { it.isNotBlank() }
        // Queries shorter than 2 characters after normalization are dropped, and duplicates are
        // removed so the same title is not tested twice.
        val normalizedQueries = fuzzyQueries
            .map { normalizeForFuzzy(it) }
            .filter { it.length >= 2 }
            .distinct()
        // Hyphens are removed so "AB-CD" and "ABCD" compare equal, and matching works with or
        // without separators in the folder name.
        val normalizedProductCode = productCode.replace("-", "").lowercase().trim()

        var bestCandidate: File? = null
        var bestScore = 0
        for (searchRoot in searchRoots) {
            val candidates = searchRoot.listFiles() ?: continue
            for (child in candidates) {
                if (!child.isDirectory) continue
                val dirName = child.name
                val normalizedDir = normalizeForFuzzy(dirName)
                var score = 0

                // Codes shorter than 4 characters are ignored so they cannot substring-match
                // unrelated folders.
                if (normalizedProductCode.length >= 4) {
                    val rawDir = dirName.lowercase()
                    if (rawDir.contains(normalizedProductCode) || normalizedDir.contains(normalizedProductCode)) {
                        score = maxOf(score, 120)
                    }
                }

                normalizedDir.let { normalizedDirName ->
                    for (query in normalizedQueries) {
                        if (query == normalizedDirName) {
                            score = maxOf(score, 100)
                            break
                        }
                        // Substring hits score 80 plus the length of the contained part, so longer
                        // overlaps win; dir "zelda" inside query "zeldaocarina" scores 85.
                        if (query.length >= 3 && normalizedDirName.length >= 3) {
                            if (query.contains(normalizedDirName)) {
                                score = maxOf(score, 80 + normalizedDirName.length)
                            } else if (normalizedDirName.contains(query)) {
                                score = maxOf(score, 80 + query.length)
                            }
                        }
                    }
                }

                for (query in fuzzyQueries) {
                    if (dirName.equals(query, ignoreCase = true)) {
                        score = maxOf(score, 110)
                        break
                    }
                }

                // Strict comparison keeps the first folder seen on ties, so root order and
                // listFiles order decide between equal scores.
                if (score > bestScore) {
                    bestScore = score
                    bestCandidate = child
                    // A score of 110 or more can only come from an exact case-insensitive folder
                    // name, a product code hit, or a substring overlap of 30+ characters, so
                    // scanning stops at once and later siblings and roots are never checked.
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
        if (mediaDir == null || !mediaDir.exists()) return ResolvedMediaAssets()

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

        // Banner animation and CGFX alone do not count as a match; without a cover, logo or video,
        // all of them are dropped.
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
     * Only slots whose paths are blank or point to deleted files are refreshed; returns how many
     * slots changed and saves only when that count is above zero.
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
            if (!needsCoverRematch && !needsLogoRematch && !needsVideoRematch && !needsIconRematch) continue

            // The header is parsed again so matching uses the current title and product code, not
            // the ones stored in the slot.
            val refreshedMeta = RomHeaderParser.parseRomFile(context, romFile)
            val resolvedAssets = resolveMediaAssetsForRom(romFile, refreshedMeta.title, refreshedMeta.productCode)

            var changed = false
            if (needsCoverRematch) {
                val resolvedCover = when {
                    resolvedAssets.boxArtPath.isNotBlank() -> resolvedAssets.boxArtPath
                    // With no cover image found, the cached icon serves as box art.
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
            // Banner animation and CGFX are filled only when blank and never replaced, even if the
            // stored file is gone.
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

}
