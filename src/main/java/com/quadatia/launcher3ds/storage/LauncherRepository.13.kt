package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.quadatia.launcher3ds.emulator.EmulatorLauncher
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType

class LauncherRepository(private val context: Context) {

    companion object {
        /**
         * Size of the slot list built by legacyShowcaseSlots, so valid slot ids run from 0 to 179.
         */
        const val TOTAL_SLOTS = 180
    }

    /**
     * Always returns exactly TOTAL_SLOTS items, indexed so that each item's slotId equals its
     * position.
     */
    private fun legacyShowcaseSlots(): List<GridSlotItem> {
        // Every one of the TOTAL_SLOTS positions starts as an EMPTY item with a unique "empty_N"
        // id. Overwritten positions lose that id, while the rest stay empty up to slot 179.
        val slots = (0 until TOTAL_SLOTS).map { slotId ->
            GridSlotItem(id = "empty_$slotId", slotId = slotId, platform = PlatformType.EMPTY)
        }.toMutableList()

        val demoGames = listOf(
            GridSlotItem(
                id = "demo_zelda_oot3d", slotId = 0, platform = PlatformType.N3DS,
                customNameCN = "塞尔达传说：时之笛 3D", customNameEN = "The Legend of Zelda: Ocarina of Time 3D",
                developer = "Nintendo", productCode = "CTR-P-AQEJ", iconAssetPath = "3ds_art/zelda_oot3d_icon.png",
                previewAssetPath = "3ds_art/zelda_oot3d_preview.png", dominantColorIcon = Color.parseColor("#D4AF37"),
                dominantColorPreview = Color.parseColor("#1D3557"), playHours = 18, fileSizeMb = 1420,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_mario_3d_land", slotId = 1, platform = PlatformType.N3DS,
                customNameCN = "超级马力欧 3D大陆", customNameEN = "SUPER MARIO 3D LAND",
                developer = "Nintendo", productCode = "CTR-P-AREJ", iconAssetPath = "3ds_art/mario_3d_land_icon.png",
                previewAssetPath = "3ds_art/mario_3d_land_preview.png", dominantColorIcon = Color.parseColor("#E60012"),
                dominantColorPreview = Color.parseColor("#FFD166"), playHours = 24, fileSizeMb = 960,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_pokemon_usum", slotId = 2, platform = PlatformType.N3DS,
                customNameCN = "宝可梦 究极之日 / 究极之月", customNameEN = "Pokémon Ultra Sun & Ultra Moon",
                developer = "The Pokémon Company", productCode = "CTR-P-A2AA", iconAssetPath = "3ds_art/pokemon_usum_icon.png",
                previewAssetPath = "3ds_art/pokemon_usum_preview.png", dominantColorIcon = Color.parseColor("#FF8800"),
                dominantColorPreview = Color.parseColor("#1E2A4A"), playHours = 42, fileSizeMb = 3150,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_mhxx_3ds", slotId = 3, platform = PlatformType.N3DS,
                customNameCN = "怪物猎人 XX (Double Cross)", customNameEN = "MONSTER HUNTER XX",
                developer = "CAPCOM", productCode = "CTR-P-AGQJ", iconAssetPath = "3ds_art/mhxx_3ds_icon.png",
                previewAssetPath = "3ds_art/mhxx_3ds_preview.png", dominantColorIcon = Color.parseColor("#B81D13"),
                dominantColorPreview = Color.parseColor("#F4D35E"), playHours = 65, fileSizeMb = 5280,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_fe_awakening", slotId = 4, platform = PlatformType.N3DS,
                customNameCN = "火焰之纹章：觉醒", customNameEN = "Fire Emblem: Awakening",
                developer = "Nintendo / Intelligent Systems", productCode = "CTR-P-AFEJ", iconAssetPath = "3ds_art/fe_awakening_icon.png",
                previewAssetPath = "3ds_art/fe_awakening_preview.png", dominantColorIcon = Color.parseColor("#1D4E89"),
                dominantColorPreview = Color.parseColor("#90E0EF"), playHours = 15, fileSizeMb = 1180,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_mariokart7", slotId = 5, platform = PlatformType.N3DS,
                customNameCN = "马力欧卡丁车 7", customNameEN = "MARIO KART 7",
                developer = "Nintendo", productCode = "CTR-P-AMKJ", iconAssetPath = "3ds_art/mariokart7_icon.png",
                previewAssetPath = "3ds_art/mariokart7_preview.png", dominantColorIcon = Color.parseColor("#E60012"),
                dominantColorPreview = Color.parseColor("#FFFFFF"), playHours = 38, fileSizeMb = 1890,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_animal_crossing", slotId = 6, platform = PlatformType.N3DS,
                customNameCN = "来吧！动物森友会", customNameEN = "Animal Crossing: New Leaf",
                developer = "Nintendo", productCode = "CTR-P-EGDJ", iconAssetPath = "3ds_art/animal_crossing_icon.png",
                previewAssetPath = "3ds_art/animal_crossing_preview.png", dominantColorIcon = Color.parseColor("#56C428"),
                dominantColorPreview = Color.parseColor("#FFF8D6"), playHours = 52, fileSizeMb = 4120,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_luigis_mansion", slotId = 7, platform = PlatformType.N3DS,
                customNameCN = "路易吉洋馆 2 (暗月)", customNameEN = "Luigi's Mansion: Dark Moon",
                developer = "Nintendo", productCode = "CTR-P-AGGJ", iconAssetPath = "3ds_art/luigis_mansion_icon.png",
                previewAssetPath = "3ds_art/luigis_mansion_preview.png", dominantColorIcon = Color.parseColor("#2EC4B6"),
                dominantColorPreview = Color.parseColor("#1B263B"), playHours = 14, fileSizeMb = 820,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_nds_hgss", slotId = 8, platform = PlatformType.NDS,
                customNameCN = "宝可梦 心金 / 魂银", customNameEN = "Pokémon HeartGold & SoulSilver",
                developer = "Nintendo / GAME FREAK", productCode = "NTR-IPKJ-JPN", iconAssetPath = "3ds_art/nds_hgss_icon.png",
                previewAssetPath = "3ds_art/nds_hgss_preview.png", dominantColorIcon = Color.parseColor("#E09F3E"),
                dominantColorPreview = Color.parseColor("#335C67"), playHours = 31, fileSizeMb = 2640,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_nds_ace_attorney", slotId = 9, platform = PlatformType.NDS,
                customNameCN = "逆转裁判：复苏的逆转", customNameEN = "Phoenix Wright: Ace Attorney DS",
                developer = "CAPCOM", productCode = "NTR-AGYJ-CHN", iconAssetPath = "3ds_art/nds_ace_attorney_icon.png",
                previewAssetPath = "3ds_art/nds_ace_attorney_preview.png", dominantColorIcon = Color.parseColor("#1E6091"),
                dominantColorPreview = Color.parseColor("#D9ED92"), playHours = 12, fileSizeMb = 890,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_nds_chrono", slotId = 10, platform = PlatformType.NDS,
                customNameCN = "时空之轮 DS (Chrono Trigger)", customNameEN = "CHRONO TRIGGER DS",
                developer = "SQUARE ENIX", productCode = "NTR-YQUJ-JPN", iconAssetPath = "3ds_art/nds_chrono_icon.png",
                previewAssetPath = "3ds_art/nds_chrono_preview.png", dominantColorIcon = Color.parseColor("#2EC4B6"),
                dominantColorPreview = Color.parseColor("#CBF3F0"), playHours = 9, fileSizeMb = 750,
                isLocalRom = true
            ),
            GridSlotItem(
                id = "demo_nds_nsmb", slotId = 11, platform = PlatformType.NDS,
                customNameCN = "新超级马力欧兄弟 DS", customNameEN = "New Super Mario Bros. DS",
                developer = "Nintendo", productCode = "NTR-A2DJ-JPN", iconAssetPath = "3ds_art/nds_nsmb_icon.png",
                previewAssetPath = "3ds_art/nds_nsmb_preview.png", dominantColorIcon = Color.parseColor("#F5A623"),
                dominantColorPreview = Color.parseColor("#E60012"), playHours = 27, fileSizeMb = 1350,
                isLocalRom = true
            )
        )

        // The declared slotId in each demo entry is replaced by its list position, so the order of
        // demoGames decides placement. The twelve entries land in slots 0 to 11.
        demoGames.forEachIndexed { index, demo ->
            slots[index] = demo.copy(slotId = index)
        }

        // Starts right after the twelve demo entries. If demoGames grows past twelve, the folder
        // and badge below would overwrite demo slots.
        var nextSlot = 12
        // The index expression runs before the right-hand side, so nextSlot is already advanced
        // when the item is built. That makes nextSlot - 1 equal the index being written, here 12.
        // The same pattern keeps slotId and index in step for every later write.
        slots[nextSlot++] = GridSlotItem(
            id = "folder_emulators", slotId = nextSlot - 1, platform = PlatformType.FOLDER,
            customNameCN = "模拟器与掌机工具箱", customNameEN = "已安装的安卓模拟器与系统工具文件夹",
            developer = "Nintendo 3DS System", iconGlyph = "模",
            dominantColorIcon = Color.parseColor("#4EA8DE")
        )

        slots[nextSlot++] = GridSlotItem(
            id = "badge_slot_qblock", slotId = nextSlot - 1, platform = PlatformType.BADGE,
            customNameCN = "问号砖块徽章", customNameEN = "Nintendo Badge Arcade 桌面装饰",
            developer = "Badge Arcade", specialBackgroundKey = "badge_qblock",
            dominantColorIcon = Color.parseColor("#F5A623")
        )

        val pm = context.packageManager
        val systemPackages = listOf(
            "com.quadatia.apollo", "org.azahar_emu.azahar",
            "io.github.lime3ds.android", "org.citra.citra_emu", "org.citra.citra_emu.canary",
            "org.citra.emu", "io.github.mandarine3ds.mandarine", "com.dsemu.drastic",
            "me.magnum.melonds", "me.magnum.melonds.nightly",
            "com.retroarch.aarch64", "com.retroarch", "com.android.settings"
        )

        for (pkg in systemPackages) {
            // Keeps writes inside the fixed-size list. With 14 slots used and 13 packages listed,
            // at most slot 26 is filled, so this only matters if the list grows.
            if (nextSlot >= TOTAL_SLOTS) break
            // Uninstalled packages leave no gap: the next installed one takes the following slot,
            // in list order.
            if (!EmulatorLauncher.isPackageInstalled(pm, pkg)) continue

            // If the label lookup throws, the package name is shown instead, so every placed app
            // still gets a name.
            val appName = try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (e: Exception) {
                pkg
            }

            slots[nextSlot++] = GridSlotItem(
                id = "app_$pkg",
                slotId = nextSlot - 1,
                platform = PlatformType.ANDROID_APP,
                customNameCN = appName,
                customNameEN = "掌机已安装应用 ($pkg)",
                developer = "Android Handheld",
                packageName = pkg,
                dominantColorIcon = Color.parseColor("#00A8E8")
            )
        }

        return slots
    }

    // --- Real Installed Applications Querying ---
    fun queryAllInstalledApps(): List<GridSlotItem> {
        val pm = context.packageManager
        // Matches the activities that would appear in a home-screen app list.
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // A failed query yields an empty result instead of propagating the error.
        val resolveList = try {
            pm.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            emptyList()
        }

        val ourPackage = context.packageName
        // After mapping, only the first activity found per package is kept, even though ids
        // include the class name. The result is sorted by lower-cased label, so ordering ignores
        // case.
        return resolveList.mapNotNull { resolve ->
            val pkgName = resolve.activityInfo?.packageName ?: return@mapNotNull null
            // Leaves this launcher out of its own app list.
            if (pkgName == ourPackage) return@mapNotNull null
            // An activity with no class name still produces an item, with an empty activityClass
            // and an id ending in "_".
            val clsName = resolve.activityInfo?.name ?: ""

            // Falls back to the package name when the label cannot be loaded.
            val label = try {
                resolve.loadLabel(pm).toString()
            } catch (e: Exception) {
                pkgName
            }

            GridSlotItem(
                id = "app_${pkgName}_${clsName}",
                slotId = 0, // not placed in the grid here
                platform = PlatformType.ANDROID_APP,
                customNameCN = label,
                customNameEN = pkgName,
                developer = "Android App",
                packageName = pkgName,
                activityClass = clsName,
                dominantColorIcon = Color.parseColor("#00A8E8")
            )
        }.distinctBy { it.packageName }.sortedBy { it.customNameCN?.lowercase() }
    }

    fun ensureMario3DLandShowcasePresent(slots: List<GridSlotItem>) {
        // Intentionally does nothing.
    }

    /**
     * All fields default to empty strings, so an entry can be built with only the fields that are
     * known.
     */
    data class PegasusEntry(
        val game: String = "",
        val file: String = "",
        val developer: String = "",
        val description: String = "",
        val sortBy: String = ""
    )
}
