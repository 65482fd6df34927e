/*
 * A mutable launcher grid slot that holds one entry's metadata, asset paths, play statistics and
 * colors, and derives two values from them: the effective platform id and whether the main retro
 * filter applies. effectivePlatform is worked out once and cached in a field that is not
 * serialized. Resolving it can rewrite platformId. After changing platformId or other inputs to
 * detection, call clearPlatformCache, or the old result stays. shouldEnableMainRetroFilter reaches
 * the platform through isLikely2DGame.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

data class GridSlotItem(
    val id: String,
    var slotIndex: Int,
    var type: PlatformType = PlatformType.EMPTY,
    var platformId: String = "3DS",
    var title: String = "",
    var subtitle: String = "",
    var publisher: String = "Nintendo",
    var developer: String = "",
    var description: String = "",
    var productCode: String = "",
    var romPath: String = "",
    var boxArtPath: String = "",
    var logoPath: String = "",
    var videoPath: String = "",
    var bannerAnimationPath: String = "",
    var cgfxPath: String = "",
    var categoryId: String = "",
    var iconCachePath: String = "",
    var previewCachePath: String = "",
    var assetIconName: String = "",
    var assetPreviewName: String = "",
    var packageName: String = "",
    var activityName: String = "",
    var parentFolderId: String = "",
    var folderLetter: String = "",
    var badgeId: String = "",
    var playCount: Int = 0,
    var playTimeMinutes: Int = 0,
    var lastPlayedTimestamp: Long = 0,
    var preferredEmulatorPkg: String = "",
    var primaryColor: Int = Color.parseColor("#E60012"),
    var secondaryColor: Int = Color.parseColor("#FFFFFF"),
    var isDemo: Boolean = false,
    var customMainRetroFilter: String? = "AUTO" // "AUTO", "ON", "OFF"
) {
    /**
     * Marked transient so it is not serialized, and volatile so other threads see a written value;
     * there is no lock, so two threads may both resolve the platform, and the last write wins.
     */
    @Transient
    @Volatile
    private var cachedEffectivePlatform: String? = null

    fun hasBannerAnimation(): Boolean = bannerAnimationPath.isNotBlank()

    fun hasPreviewVideo(): Boolean = videoPath.isNotBlank()

    /**
     * For example, a platformId of " gba " matches a catalog entry with id "GBA" and returns "GBA"
     * without running detection.
     */
    val effectivePlatform: String get() {
        if (cachedEffectivePlatform != null) {
            return cachedEffectivePlatform!!
        }

        var resolved = "3DS"
        val normalizedCurrent = platformId.trim()
        val knownPlatform = PlatformCatalog.ALL_PLATFORMS.find {
            it.id.equals(normalizedCurrent, ignoreCase = true)
        }

        // A catalog match other than 3DS wins at once; a 3DS or unknown id goes to item detection
        // first.
        if (knownPlatform != null && knownPlatform.id != "3DS") {
            resolved = knownPlatform.id
        } else {
            val detected = PlatformCatalog.detectPlatformFromItem(this)
            if (detected.isNotBlank()) {
                resolved = PlatformCatalog.normalizeId(detected)
                // The normalized result is written back into platformId, so the item keeps the
                // resolved id.
                platformId = resolved
            } else if (knownPlatform != null) {
                resolved = knownPlatform.id
            } else {
                val fallback = PlatformCatalog.normalizeId(normalizedCurrent)
                if (fallback.isNotBlank() && fallback != "3DS") {
                    resolved = fallback
                    platformId = fallback
                } else if (type == PlatformType.NDS) {
                    resolved = "NDS"
                }
            }
        }

        cachedEffectivePlatform = resolved
        return resolved
    }

    fun clearPlatformCache() {
        cachedEffectivePlatform = null
    }

    /**
     * Precedence is the per-item rule, then the global flag, then auto 2D detection; for example,
     * " on " becomes "ON" and returns true, while null or blank counts as "AUTO".
     */
    fun shouldEnableMainRetroFilter(globalEnabled: Boolean, auto2d: Boolean): Boolean {
        val rule = (customMainRetroFilter ?: "").trim().uppercase().ifBlank { "AUTO" }
        if (rule == "ON") return true
        if (rule == "OFF") return false
        if (globalEnabled) return true
        return auto2d && isLikely2DGame()
    }

    fun isLikely2DGame(): Boolean {
        val platform = effectivePlatform
        if (platform in listOf("GBA", "GBC", "GB", "FC", "SFC", "MD", "ARCADE", "WSC", "DOS", "PCE")) {
            return true
        }

        // The keywords are lowercase, so lowercasing lets English matches ignore case; the Chinese
        // keywords have no case.
        val text = "$title $subtitle $romPath".lowercase()

        // Known 2D titles, matched by Chinese and English name keywords.
        val known2DKeywords = listOf(
            "冒险岛", "maplestory",
            "逆转裁判", "ace attorney",
            "世界树", "etrian",
            "勇气默示录", "bravely",
            "铲子骑士", "shovel knight",
            "雷顿", "layton",
            "苍蓝雷霆", "gunvolt",
            "血污",
            "curse of the moon", "恶魔城",
            "castlevania"
        )
        val isKnown2D = known2DKeywords.any { keyword ->
            text.contains(keyword)
        }
        if (isKnown2D) return true

        return false
    }
}
