/*
 * Maps ROM files, folders and free-form names to platform ids, using a fixed table of platform
 * definitions and ordered text rules. detectPlatformFromPath tries a known file extension first.
 * If that fails, it walks up to six path segments from the nearest folder outward, drops size tags
 * and generic folder names, and passes each segment to resolvePlatformFromKeyword. detectPlatform,
 * detectPlatformFromItem and normalizeId all build on that path check. normalizeId never returns
 * blank, falling back to "3DS" or to a short custom id, and getAllPlatforms uses it to turn extra
 * names into added platforms.
 */
package com.quadatia.launcher3ds.model

import java.io.File

object PlatformCatalog {
    /**
     * The order of this list matters, because resolvePlatformFromKeyword first scans it for an
     * exact id match. Only the 3DS entry passes true as its last argument.
     */
    val ALL_PLATFORMS: List<PlatformDefinition> = listOf(
        PlatformDefinition("3DS", "Nintendo 3DS (3DS/CCI/CIA)", "3DS", "#E60012", "org.citra.emu", true),
        PlatformDefinition("NDS", "Nintendo DS (NDS)", "NDS", "#2B343D", "com.dsemu.drastic", false),
        PlatformDefinition("GBA", "Game Boy Advance (GBA)", "GBA", "#8B5CF6", "com.retroarch.aarch64", false),
        PlatformDefinition("GBC", "Game Boy Color (GBC)", "GBC", "#06B6D4", "com.retroarch.aarch64", false),
        PlatformDefinition("GB", "Game Boy (GB)", "GB", "#65A30D", "com.retroarch.aarch64", false),
        PlatformDefinition("N64", "Nintendo 64 (N64)", "N64", "#059669", "org.mupen64plusae.v3.fzurita", false),
        PlatformDefinition("FC", "FC / 红白机 (NES)", "FC", "#DC2626", "com.retroarch.aarch64", false),
        PlatformDefinition("SFC", "SFC / 超任 (SNES)", "SFC", "#2563EB", "com.retroarch.aarch64", false),
        PlatformDefinition("NGC", "任天堂 NGC (GameCube)", "NGC", "#6366F1", "org.dolphinemu.dolphinemu", false),
        PlatformDefinition("WII", "任天堂 Wii", "WII", "#0EA5E9", "org.dolphinemu.dolphinemu", false),
        PlatformDefinition("SWITCH", "Nintendo Switch (NS)", "Switch", "#E11D48", "org.yuzu.yuzu_emu", false),
        PlatformDefinition("PSP", "索尼 PSP", "PSP", "#0284C7", "org.ppsspp.ppsspp", false),
        PlatformDefinition("PS1", "索尼 PS1 (PlayStation)", "PS1", "#475569", "com.github.stenzek.duckstation", false),
        PlatformDefinition("PS2", "索尼 PS2 (PlayStation 2)", "PS2", "#1D4ED8", "xyz.aethersx2.android", false),
        PlatformDefinition("VITA", "索尼 PSV (PS Vita)", "PSV", "#0284C7", "org.vita3k.emulator", false),
        PlatformDefinition("MD", "世嘉 MD (Genesis)", "MD", "#334155", "com.retroarch.aarch64", false),
        PlatformDefinition("DC", "世嘉 DC (Dreamcast)", "DC", "#F97316", "com.flyinghead.flycast", false),
        PlatformDefinition("SS", "世嘉土星 (Saturn)", "SS", "#64748B", "org.uoyevoct.yabasanshiro", false),
        PlatformDefinition("GG", "世嘉 Game Gear (GG)", "GG", "#3B82F6", "com.retroarch.aarch64", false),
        PlatformDefinition("SMS", "世嘉 Master System (SMS)", "SMS", "#475569", "com.retroarch.aarch64", false),
        PlatformDefinition("ARCADE", "街机 (FBNEO / MAME)", "街机", "#D97706", "com.retroarch.aarch64", false),
        PlatformDefinition("NEOGEO", "SNK Neo Geo (NEOGEO)", "NeoGeo", "#F59E0B", "com.retroarch.aarch64", false),
        PlatformDefinition("PCE", "PC Engine (PCE)", "PCE", "#E11D48", "com.retroarch.aarch64", false),
        PlatformDefinition("WSC", "WonderSwan (WS/WSC)", "WSC", "#0D9488", "com.retroarch.aarch64", false),
        PlatformDefinition("ATARI", "雅达利 (Atari 2600/7800/Lynx)", "Atari", "#B45309", "com.retroarch.aarch64", false),
        PlatformDefinition("DOS", "DOS 经典电脑游戏", "DOS", "#4B5563", "com.retroarch.aarch64", false),
        PlatformDefinition("POKEMINI", "宝可梦迷你 (Pokemon Mini)", "PokemonMini", "#EC4899", "com.retroarch.aarch64", false),
        PlatformDefinition("MSX", "MSX / MSX2 电脑", "MSX", "#0F766E", "com.retroarch.aarch64", false),
        PlatformDefinition("ANDROID", "安卓原生应用 / 移植游戏", "安卓", "#10B981", "", false)
    )

    // Folder names that say nothing about the platform
    private val GENERIC_FOLDERS = setOf(
        "roms", "rom", "media", "games", "game", "download", "downloads",
        "retroarch", "storage", "emulated", "sdcard", "pegasus", "metadata",
        "天马g", "天马", "整合包"
    )
    // Size tags such as "32GB" or "1.5 T" in folder names
    private val CAPACITY_REGEX = Regex("(?i)\\b\\d+(\\.\\d+)?\\s*(gb|g|mb|m|tb|t)\\b")
    /**
     * Matches "dsi" as a whole word anywhere, ignoring case, so "DSi Games" matches and "dsiware"
     * does not.
     */
    private val DSI_REGEX = Regex("(?i).*\\bdsi\\b.*")
    /**
     * "ps" counts only when no letter or digit touches it on either side, so "PS", "Sony-PS" and
     * "my_ps" match while "Apps" and "PSP" do not.
     */
    private val PS_REGEX = Regex("(?i).*(^|[^a-z0-9])ps([^a-z0-9]|$).*")
    private val WS_REGEX = Regex("(?i).*(^|[^a-z0-9])ws([^a-z0-9]|$).*")
    private val GB_REGEX = Regex("(?i).*(^|[^a-z0-9])gb([^a-z0-9]|$).*")

    /**
     * Builds a new list on each call, so callers can keep or change the result. Each extra is
     * first run through normalizeId. "gba" becomes "GBA" and is skipped as a duplicate, "Amiga"
     * becomes a new "AMIGA" entry, and a blank extra becomes "3DS", which is also skipped.
     */
    fun getAllPlatforms(extraPlatforms: Collection<String> = emptyList()): List<PlatformDefinition> {
        val all = ALL_PLATFORMS.toMutableList()
        // add returns false for an id already seen, so repeated extras are added only once.
        val existingIds = all.map { it.id.uppercase() }.toMutableSet()
        for (extra in extraPlatforms) {
            val normalized = normalizeId(extra)
            if (normalized.isNotBlank() && existingIds.add(normalized.uppercase())) {
                all.add(PlatformDefinition(normalized, "$normalized 自定义平台", normalized, "#64748B", "com.retroarch.aarch64", false))
            }
        }
        return all
    }

    /**
     * Calls getAllPlatforms with no extras, so only built-in ids are found; a custom id gives
     * null.
     */
    fun getById(id: String): PlatformDefinition? {
        return getAllPlatforms().firstOrNull { it.id.equals(id, ignoreCase = true) }
    }

    /**
     * Checks run in a fixed order and the first hit wins. This is how overlaps are settled: SFC
     * before FC, PS2 before PS1, GBA and GBC before the GB rule at the end. Most tests are plain
     * substring tests on the upper-cased text. Trace for "PS Vita": PS_REGEX matches at the PS1
     * rule, but "VITA" blocks it, so the VITA rule returns "VITA".
     */
    fun resolvePlatformFromKeyword(raw: String): String? {
        val s = raw.trim()
        val upper = s.uppercase()
        if (upper.isBlank()) return null

        // An exact id match returns the table's own casing, e.g. "gba" gives "GBA"; custom ids
        // never match here.
        ALL_PLATFORMS.firstOrNull { it.id.equals(upper, ignoreCase = true) }?.let { return it.id }

        if (upper.contains("3DS") || upper.contains("CITRA")) return "3DS"
        // DSI_REGEX is case-insensitive, so testing the untouched string s is enough.
        if (upper.contains("NDS") || upper.contains("DRASTIC") || s.matches(DSI_REGEX)) return "NDS"
        if (upper.contains("GBA")) return "GBA"
        if (upper.contains("GBC")) return "GBC"
        // Chinese tokens are tested on s; upper-casing leaves them unchanged either way.
        if (upper.contains("SFC") || upper.contains("SNES") || s.contains("超任") || upper.contains("SUPERFAMICOM")) return "SFC"
        // "GENESIS" contains "NES" and is left to the MD rule.
        if ((upper.contains("FC") || upper.contains("NES") || s.contains("红白机") || upper.contains("FAMICOM")) && !upper.contains("SFC") && !upper.contains("GENESIS")) return "FC"
        if (upper.contains("N64") || upper.contains("NINTENDO64") || s.contains("任天堂64")) return "N64"
        // A bare "MD" counts unless it sits inside "CMD" or "AMD", so "AMD64" does not resolve to
        // MD here.
        if (upper.contains("GENESIS") || upper.contains("MEGADRIVE") || s.contains("世嘉MD") || (upper.contains("MD") && !upper.contains("CMD") && !upper.contains("AMD"))) return "MD"
        if (upper.contains("PSP") || upper.contains("PPSSPP") || (upper.contains("PLAYSTATION") && upper.contains("PORTABLE"))) return "PSP"
        if (upper.contains("PS2") || upper.contains("PLAYSTATION2") || upper.contains("AETHERSX2")) return "PS2"
        // Names such as "PS Vita" and "PlayStation Vita" are left to the VITA rule.
        if ((upper.contains("PS1") || upper.contains("PSX") || upper.contains("PLAYSTATION") || s.matches(PS_REGEX)) && !upper.contains("VITA")) return "PS1"
        if (upper.contains("VITA") || upper.contains("PSV") || upper.contains("VITA3K")) return "VITA"
        // "NS" counts only as the whole string; "NS Games" does not reach SWITCH through this
        // test.
        if (upper.contains("SWITCH") || upper.contains("YUZU") || upper == "NS") return "SWITCH"
        // Likewise "GC" must be the whole string.
        if (upper.contains("NGC") || upper.contains("GAMECUBE") || upper.contains("DOLPHIN") || upper == "GC") return "NGC"
        if (upper.contains("WII") && !upper.contains("WIIU")) return "WII"
        if (upper.contains("DC") || upper.contains("DREAMCAST") || upper.contains("FLYCAST")) return "DC"
        if (upper.contains("SS") || upper.contains("SATURN") || s.contains("土星")) return "SS"
        // The NGP and NGPC tokens also map to NEOGEO.
        if (upper.contains("NEOGEO") || upper.contains("NEO-GEO") || upper.contains("NGP") || upper.contains("NGPC")) return "NEOGEO"
        if (listOf("ARCADE", "MAME", "FBNEO", "FBA", "CPS").any { upper.contains(it) } || s.contains("街机")) return "ARCADE"
        if (upper.contains("PCE") || upper.contains("PCENGINE") || upper.contains("TG16")) return "PCE"
        if (upper.contains("WSC") || upper.contains("WONDERSWAN") || s.matches(WS_REGEX)) return "WSC"
        if (upper.contains("DOS") || upper.contains("DOSBOX")) return "DOS"
        if (upper.contains("GAMEGEAR") || upper == "GG") return "GG"
        if (upper.contains("MASTERSYSTEM") || upper == "SMS") return "SMS"
        if (upper.contains("ATARI") || upper.contains("LYNX")) return "ATARI"
        if (upper.contains("POKEMINI") || s.contains("宝可梦迷你")) return "POKEMINI"
        if (upper.contains("MSX")) return "MSX"
        if (upper.contains("ANDROID") || s.contains("安卓游戏") || s.contains("原生游戏")) return "ANDROID"
        // The GB rule comes last so that any earlier, more specific rule wins first.
        if (upper.contains("GAMEBOY") || s.matches(GB_REGEX)) return "GB"

        // null means no rule matched; callers treat it as "keep looking".
        return null
    }

    /**
     * Returns "" when nothing matches. Trace for "/sdcard/ROMs/GBA 32GB/game.zip": "zip" is not a
     * known extension. "game.zip" resolves to nothing. "GBA 32GB" loses its size tag to become
     * "GBA", which gives "GBA".
     */
    fun detectPlatformFromPath(path: String, fileExt: String = ""): String {
        val cleanPath = path.trim()
        if (cleanPath.isBlank()) return ""
        // An explicit fileExt wins. Otherwise the text after the last dot anywhere in the path is
        // used. The fileExt is trimmed and lowercased but keeps any leading dot.
        val e = fileExt.trim().lowercase().ifBlank {
            if (cleanPath.contains('.')) cleanPath.substringAfterLast('.').trim().lowercase() else ""
        }
        // Each known extension returns at once; an unknown one falls through to the folder scan.
        when (e) {
            "fds", "nes", "unf" -> return "FC"
            "sfc", "smc" -> return "SFC"
            "gb" -> return "GB"
            "gbc" -> return "GBC"
            "gba" -> return "GBA"
            "nds" -> return "NDS"
            "dsi" -> return "NDS"
            "3ds", "cci", "cia", "cxi" -> return "3DS"
            "n64", "z64", "v64" -> return "N64"
            "nsp", "xci", "nsz" -> return "SWITCH"
            "cso" -> return "PSP"
            "pbp" -> return "PSP"
            "vpk" -> return "VITA"
            "gcm", "ciso" -> return "NGC"
            "wbfs" -> return "WII"
            "gen", "md" -> return "MD"
            "gdi", "cdi" -> return "DC"
            "ws", "wsc" -> return "WSC"
            "pce" -> return "PCE"
            "sms" -> return "SMS"
            "gg" -> return "GG"
            "lnx", "a26", "a78" -> return "ATARI"
            "min" -> return "POKEMINI"
        }
        // Look at the closest folders first
        val pathSegments = cleanPath.replace('\\', '/').split('/')
            .filter { it.isNotBlank() }
            .takeLast(6)
            .reversed()

        // The segments run nearest first, so a ROM's own folder outweighs a platform name higher
        // up the tree.
        for (segment in pathSegments) {
            // Size tags are cut before the tests, so "NDS 64GB" is seen as "NDS".
            val cleanSeg = segment.replace(CAPACITY_REGEX, "").trim()
            // Generic names are compared in lower case, so "ROMs" and "Download" are skipped.
            if (cleanSeg.isBlank() || GENERIC_FOLDERS.contains(cleanSeg.lowercase())) {
                continue
            }
            // The first segment that resolves ends the scan.
            resolvePlatformFromKeyword(cleanSeg)?.let { return it }
        }
        return ""
    }

    /**
     * The file name is tried alone first, and the full absolute path only if the name says
     * nothing. Both calls pass the same extension, so the extension check runs again in the second
     * call.
     */
    fun detectPlatform(file: File): String {
        val nameDetected = detectPlatformFromPath(file.name, file.extension)
        if (nameDetected.isNotBlank()) return nameDetected
        val pathDetected = detectPlatformFromPath(file.absolutePath, file.extension)
        if (pathDetected.isNotBlank()) return pathDetected
        return ""
    }

    /**
     * Tries the slot's romPath, boxArtPath, videoPath and cgfxPath in that order, skipping blanks.
     * The first non-empty result is returned.
     */
    fun detectPlatformFromItem(slot: GridSlotItem): String {
        if (slot.romPath.isNotBlank()) detectPlatformFromPath(slot.romPath).takeIf { it.isNotBlank() }?.let { return it }
        if (slot.boxArtPath.isNotBlank()) detectPlatformFromPath(slot.boxArtPath).takeIf { it.isNotBlank() }?.let { return it }
        if (slot.videoPath.isNotBlank()) detectPlatformFromPath(slot.videoPath).takeIf { it.isNotBlank() }?.let { return it }
        if (slot.cgfxPath.isNotBlank()) detectPlatformFromPath(slot.cgfxPath).takeIf { it.isNotBlank() }?.let { return it }
        // The id is used only when it contains a slash or backslash, i.e. when it looks like a
        // path.
        if (slot.id.isNotBlank() && (slot.id.contains('/') || slot.id.contains('\\'))) {
            detectPlatformFromPath(slot.id).takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    /**
     * Never returns blank, and blank input gives "3DS". The steps run in order: a path check for
     * path-like input, an extension check, the keyword rules, a path check on the bare name, then
     * the custom-id rule.
     */
    fun normalizeId(raw: String, fileExt: String = ""): String {
        val input = raw.trim()
        if (input.isBlank()) return "3DS"

        if (input.contains('/') || input.contains('\\')) {
            detectPlatformFromPath(input, fileExt).takeIf { it.isNotBlank() }?.let { return it }
        }

        // The leading dot is removed here, so ".GBA" becomes "gba".
        val extCleared = fileExt.trim().lowercase().removePrefix(".")
        if (extCleared.isNotBlank()) {
            detectPlatformFromPath(input, extCleared).takeIf { it.isNotBlank() }?.let { return it }
        }

        resolvePlatformFromKeyword(input)?.let { return it }

        // This catches names whose own extension decides the platform. "zelda.z64" fails every
        // keyword rule but its "z64" extension gives "N64".
        detectPlatformFromPath(input, fileExt).takeIf { it.isNotBlank() }?.let { return it }

        // Short plain identifiers are taken as custom platform ids
        val direct = input.uppercase()
        // Accepts 2 to 12 characters that are letters, digits or underscores, and isLetterOrDigit
        // also accepts CJK letters. "Amiga" gives "AMIGA", while "my platform" (because of the
        // space) and "ROMS" (a generic folder name) both give "3DS".
        return if (direct.isNotBlank() && direct.length in 2..12 && direct.all { it.isLetterOrDigit() || it == '_' }) {
            if (!GENERIC_FOLDERS.contains(direct.lowercase())) direct else "3DS"
        } else {
            "3DS"
        }
    }
}
