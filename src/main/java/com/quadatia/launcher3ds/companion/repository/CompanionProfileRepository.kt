package com.quadatia.launcher3ds.companion.repository

import android.content.Context
import android.os.Environment
import android.util.Log
import com.quadatia.launcher3ds.companion.model.CompanionProfile
import com.quadatia.launcher3ds.companion.model.CompanionTab
import com.quadatia.launcher3ds.companion.model.Sf4ButtonItem
import com.quadatia.launcher3ds.companion.model.Sf4LayoutType
import com.quadatia.launcher3ds.model.GridSlotItem
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

class CompanionProfileRepository(private val context: Context) {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    companion object {
        private const val TAG = "CompanionRepo"
    }

    /**
     * The public folder is created before the write check, so it may be left behind even when the
     * app falls back to its own files directory. Every other directory below is resolved through
     * this one.
     */
    private val baseDir: File by lazy {
        // Prefer public storage under Launcher3DS; fall back to app-specific
        // storage if it isn't writable.
        val dir = File(Environment.getExternalStorageDirectory(), "Launcher3DS/companion")
        if (!dir.exists()) dir.mkdirs()
        if (!dir.canWrite()) {
            val fallback = File(context.filesDir, "companion")
            if (!fallback.exists()) fallback.mkdirs()
            fallback
        } else {
            dir
        }
    }

    private val gameProfilesDir: File by lazy {
        File(baseDir, "game_profiles").apply { if (!exists()) mkdirs() }
    }

    private val templatesDir: File by lazy {
        File(baseDir, "templates").apply { if (!exists()) mkdirs() }
    }

    private val platformDefaultsDir: File by lazy {
        File(baseDir, "platform_defaults").apply { if (!exists()) mkdirs() }
    }

    /**
     * This runs in the constructor, so building the repository resolves the storage directories
     * and may write files on the calling thread.
     */
    init {
        // Write the built-in templates that are missing
        ensureDefaultTemplates()
    }

    /**
     * Loads the customized profile for the given game grid slot.
     * Falls back to the platform default, or to a fresh default profile that is saved right away
     * when the game has no profile file yet.
     */
    fun getProfileForGame(slot: GridSlotItem): CompanionProfile {
        val key = CompanionProfile.generateGameKey(slot.title, slot.romPath)
        val profileFile = File(gameProfilesDir, "$key.json")

        // 1. Check for user's per-game tailored profile
        if (profileFile.exists()) {
            try {
                val json = profileFile.readText()
                val profile = gson.fromJson(json, CompanionProfile::class.java)
                if (profile != null) {
                    // Overwriting the stored title and ROM path with the slot's values keeps the
                    // key in a later saveGameProfile equal to the one used to find this file.
                    profile.romPath = slot.romPath // Make sure active ROM path is bound
                    profile.gameTitle = slot.title // Synchronize
                    profile.platform = slot.effectivePlatform
                    // Automatically scan and merge local assets stored next to the ROM
                    scanLocalRomAssets(slot, profile)
                    return profile
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse game profile for ${slot.title}", e)
            }
        }

        // 2. Try to inherit from hardware/platform default profile
        val platformKey = slot.effectivePlatform.lowercase()
        // The platform name is lowercased, so "GBA" is looked up as gba.json.
        val platformFile = File(platformDefaultsDir, "$platformKey.json")
        if (platformFile.exists()) {
            try {
                val json = platformFile.readText()
                val defaultProfile = gson.fromJson(json, CompanionProfile::class.java)
                if (defaultProfile != null) {
                    // Inherit configs but set bound details for this game
                    defaultProfile.isTemplate = false
                    defaultProfile.gameTitle = slot.title
                    defaultProfile.platform = slot.effectivePlatform
                    defaultProfile.romPath = slot.romPath
                    scanLocalRomAssets(slot, defaultProfile)
                    // A profile inherited from the platform default is not saved here. It only
                    // reaches disk when the caller saves it.
                    return defaultProfile
                }
            } catch (e: Exception) {
                // Ignore
            }
        }

        // 3. Fall back to a fresh default profile
        val fresh = CompanionProfile.createDefault(slot.title, slot.effectivePlatform, slot.romPath, isTemplate = false)
        scanLocalRomAssets(slot, fresh)
        // Automatically persist to disk on first preview/open so edits can be stored instantly; an
        // existing file that failed to parse is kept.
        if (!profileFile.exists()) saveGameProfile(fresh)
        return fresh
    }

    /**
     * Saves the customized game profile to local storage.
     */
    fun saveGameProfile(profile: CompanionProfile) {
        val key = CompanionProfile.generateGameKey(profile.gameTitle, profile.romPath)
        // The timestamp is set on the caller's object even if the write below fails.
        profile.updatedAt = System.currentTimeMillis()
        val profileFile = File(gameProfilesDir, "$key.json")
        try {
            val json = gson.toJson(profile)
            profileFile.writeText(json)
            Log.d(TAG, "Saved game profile to ${profileFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving game profile", e)
        }
    }

    /**
     * Saves the active profile layout as a reusable universal template.
     */
    fun saveAsTemplate(profile: CompanionProfile, templateName: String): CompanionProfile {
        val displayName = templateName.trim().ifBlank { "我的自建模板_${System.currentTimeMillis()}" }
        val safeName = displayName.lowercase().replace(Regex("[^a-zA-Z0-9_\u4e00-\u9fa5]"), "_")
        val template = profile.copy(
            id = "template_$safeName",
            name = displayName,
            isTemplate = true,
            updatedAt = System.currentTimeMillis()
        )
        val templateFile = File(templatesDir, "$safeName.json")
        try {
            val json = gson.toJson(template)
            templateFile.writeText(json)
            Log.d(TAG, "Saved template to ${templateFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving template", e)
        }
        return template
    }

    /**
     * Lists all user and built-in templates.
     */
    fun listAllTemplates(): List<CompanionProfile> {
        // listFiles returns null when the directory can't be read, which gives an empty list. Its
        // order is not defined, so callers shouldn't rely on ordering.
        val files = templatesDir.listFiles { file -> file.extension.equals("json", ignoreCase = true) }
            ?: return emptyList()
        val list = mutableListOf<CompanionProfile>()
        for (file in files) {
            try {
                val json = file.readText()
                val profile = gson.fromJson(json, CompanionProfile::class.java)
                if (profile != null) {
                    list.add(profile)
                }
            } catch (e: Exception) {
                // Ignore invalid templates
            }
        }
        return list
    }

    /**
     * Deletes a template permanently.
     */
    fun deleteTemplate(templateId: String): Boolean {
        // The file name is rebuilt from the id. This only finds templates whose id is "template_"
        // plus the file stem, as saveAsTemplate writes them.
        val safeId = templateId.removePrefix("template_")
        val file = File(templatesDir, "$safeId.json")
        return if (file.exists()) file.delete() else false
    }

    /**
     * Applies a template to the target game and saves instantly.
     */
    fun applyTemplateToGame(templateId: String, slot: GridSlotItem): CompanionProfile {
        val all = listAllTemplates()
        // An unknown id quietly gives a default profile instead of failing.
        val template = all.find { it.id == templateId } ?: CompanionProfile.createDefault(
            slot.title, slot.effectivePlatform, slot.romPath
        )
        val newProfile = template.copy(
            id = "profile_${CompanionProfile.generateGameKey(slot.title, slot.romPath)}",
            name = "${slot.title} 专属面板",
            isTemplate = false,
            gameTitle = slot.title,
            platform = slot.effectivePlatform,
            romPath = slot.romPath,
            updatedAt = System.currentTimeMillis()
        )
        // The template object was freshly parsed by listAllTemplates, so the assets merged here
        // don't reach any shared instance.
        scanLocalRomAssets(slot, newProfile)
        saveGameProfile(newProfile)
        return newProfile
    }

    /**
     * Scans the folder holding the ROM to automatically detect
     * any map screenshots (.png/.jpg/.jpeg/.webp) or notes (.txt/.md)
     * stored alongside the game file, binding them to the Companion.
     */
    private fun scanLocalRomAssets(slot: GridSlotItem, profile: CompanionProfile) {
        // Add box art automatically if configured
        if (slot.boxArtPath.isNotBlank()) {
            // Box art goes to the front of the list only if it isn't there yet, so loading the
            // profile again doesn't add duplicates.
            if (!profile.gallery.customImagePaths.contains(slot.boxArtPath)) {
                profile.gallery.customImagePaths.add(0, slot.boxArtPath)
            }
        }

        // Without a ROM path only box art can be bound.
        if (slot.romPath.isBlank()) return
        val romFile = File(slot.romPath)
        val parentDir = romFile.parentFile ?: return
        val nameWithoutExt = romFile.nameWithoutExtension

        val validImageExts = listOf("png", "jpg", "jpeg", "webp")
        val validMdExts = listOf("txt", "md")

        val files = parentDir.listFiles() ?: return
        for (f in files) {
            val ext = f.extension.lowercase()
            val nameWithoutExt2 = f.nameWithoutExtension

            if (validImageExts.contains(ext)) {
                // Check if file name matches the game name, or contains "map" or "guide"
                if (nameWithoutExt2.contains(nameWithoutExt, ignoreCase = true) ||
                    nameWithoutExt2.contains("map", ignoreCase = true) ||
                    nameWithoutExt2.contains("guide", ignoreCase = true)) {
                    // Deduplicated by absolute path, because this scan runs on every load.
                    if (!profile.guide.customImagePaths.contains(f.absolutePath)) {
                        profile.guide.customImagePaths.add(f.absolutePath)
                    }
                }
            } else if (validMdExts.contains(ext)) {
                if (nameWithoutExt2.contains(nameWithoutExt, ignoreCase = true)) {
                    // Only the first matching text file, in listFiles order, fills an empty guide.
                    // Text already set is kept.
                    if (profile.guide.guideText.isBlank()) { // Prefer custom inputs if already loaded
                        try {
                            // The whole file is read, then only the first 50,000 characters are
                            // kept.
                            profile.guide.guideText = f.readText().take(50000)
                            // The path is recorded only after the read succeeds.
                            profile.guide.guideMarkdownPath = f.absolutePath
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the sample presets that are missing:
     * - Capcom 6-button fighting pad
     * - JRPG save/load states and speed-up
     * - RTS / PC touchpad
     */
    private fun ensureDefaultTemplates() {
        // 1. CAPCOM / SF4 Fighting templates
        val f1 = File(templatesDir, "capcom_fighter.json")
        // A built-in template is written only when its file is missing. User edits to it are kept,
        // and a deleted one comes back the next time the repository is built.
        if (!f1.exists()) {
            val template = CompanionProfile.createDefault(
                "街头霸王", "ARCADE", "", isTemplate = true, templateName = "卡普空 6 键格斗神器"
            ).apply {
                defaultTab = CompanionTab.SF4_BUTTONS
                enabledTabs = mutableListOf(CompanionTab.SF4_BUTTONS, CompanionTab.GUIDE, CompanionTab.AI_CHAT)
                sf4Layout = Sf4LayoutType.SIX_PADS_3X2
                sf4Buttons.clear()
                sf4Buttons.add(Sf4ButtonItem("b1", "轻拳 LP", "按键 X", "#2563EB", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_X))
                sf4Buttons.add(Sf4ButtonItem("b2", "中拳 MP", "按键 Y", "#2563EB", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_Y))
                sf4Buttons.add(Sf4ButtonItem("b3", "重拳 HP", "按键 L1", "#2563EB", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_L1))
                sf4Buttons.add(Sf4ButtonItem("b4", "轻脚 LK", "按键 A", "#DC2626", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_A))
                sf4Buttons.add(Sf4ButtonItem("b5", "中脚 MK", "按键 B", "#DC2626", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_B))
                sf4Buttons.add(Sf4ButtonItem("b6", "超必杀 🌟", "灭·波动拳", "#7C3AED", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_R1))
            }
            // Write failures are dropped without logging, so a missing template leaves no trace.
            try { f1.writeText(gson.toJson(template)) } catch (_: Exception) {}
        }

        // 2. RPG Grind JRPG style
        val f2 = File(templatesDir, "jrpg_grind.json")
        if (!f2.exists()) {
            val template = CompanionProfile.createDefault(
                "勇者斗恶龙", "GBA", "", isTemplate = true, templateName = "JRPG 高速练级与存读档"
            ).apply {
                defaultTab = CompanionTab.SF4_BUTTONS
                enabledTabs = mutableListOf(CompanionTab.TRANSLATE, CompanionTab.GUIDE, CompanionTab.SF4_BUTTONS, CompanionTab.AI_CHAT)
                sf4Layout = Sf4LayoutType.FOUR_PADS_2X2
                sf4Buttons.clear()
                sf4Buttons.add(Sf4ButtonItem("b1", "即时存档 💾", "Slot 1 (F2)", "#059669", actionType = "SAVE_STATE", keyCode = android.view.KeyEvent.KEYCODE_F2))
                sf4Buttons.add(Sf4ButtonItem("b2", "即时读档 📂", "Slot 1 (F4)", "#2563EB", actionType = "LOAD_STATE", keyCode = android.view.KeyEvent.KEYCODE_F4))
                sf4Buttons.add(Sf4ButtonItem("b3", "3x 快进 ⚡", "战斗加速", "#F59E0B", actionType = "FAST_FORWARD", keyCode = android.view.KeyEvent.KEYCODE_SPACE))
                sf4Buttons.add(Sf4ButtonItem("b4", "A 键连发 ⚔️", "自动砍怪", "#DC2626", actionType = "TURBO", keyCode = android.view.KeyEvent.KEYCODE_BUTTON_A, isTurbo = true))
            }
            try { f2.writeText(gson.toJson(template)) } catch (_: Exception) {}
        }

        // 3. Touchpad mouse style RTS
        val f3 = File(templatesDir, "rts_trackpad.json")
        if (!f3.exists()) {
            val template = CompanionProfile.createDefault(
                "红色警戒", "PC", "", isTemplate = true, templateName = "RTS / PC 高精触控板"
            ).apply {
                defaultTab = CompanionTab.TOUCHPAD
                enabledTabs = mutableListOf(CompanionTab.TOUCHPAD, CompanionTab.GUIDE, CompanionTab.AI_CHAT)
            }
            try { f3.writeText(gson.toJson(template)) } catch (_: Exception) {}
        }
    }
}
