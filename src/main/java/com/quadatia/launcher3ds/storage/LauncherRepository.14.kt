package com.quadatia.launcher3ds.storage

/**
 * Both nested types are plain data classes compared by value; a default ResolvedMediaAssets() has
 * every path empty, so it stands for no assets at all.
 */
class LauncherRepository {

    /**
     * Result of inspecting a Pegasus metadata file for one platform.
     */
    data class PegasusFileInspection(
        val platform: String,
        val filePath: String,
        val exists: Boolean,
        val fileSizeFormatted: String,
        val encodingName: String,
        val totalEntries: Int,
        val sampleEntries: List<PegasusEntry>,
        val rawTextSnippet: String,
        val allDetectedFilesForPlatform: List<String>
    )

    /**
     * Resolved media asset paths; an empty string means no asset.
     */
    data class ResolvedMediaAssets(
        val boxArtPath: String = "",
        val logoPath: String = "",
        val videoPath: String = "",
        val bannerAnimationPath: String = "",
        val cgfxPath: String = ""
    )

}
