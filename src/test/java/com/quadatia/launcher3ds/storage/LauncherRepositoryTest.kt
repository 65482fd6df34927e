/*
 * Covers LauncherRepository against Robolectric's shared preferences and package manager plus a
 * temporary folder. It tests the 180-slot grid and folder items, and ROM scanning and mounted
 * directories built from Pegasus-style media packs. It also tests media rematching and libraries,
 * metadata parsing, categories, per-platform emulator choice, clamped settings, notes,
 * notifications, the friend profile, installed apps, storage roots and recovery from corrupt
 * stored values. Most tests write through one repository and read through a new one from newRepo,
 * so the assertions check what was stored rather than what one instance holds in memory.
 */
package com.quadatia.launcher3ds.storage

import android.graphics.Color
import android.os.Environment
import com.quadatia.launcher3ds.installPackage
import com.quadatia.launcher3ds.mediaPack
import com.quadatia.launcher3ds.model.FriendProfile
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.NoteStroke
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.model.ScanStorageScope
import com.quadatia.launcher3ds.model.StrokePoint
import com.quadatia.launcher3ds.model.UpperDisplayMode
import com.quadatia.launcher3ds.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class LauncherRepositoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call builds a new repository over the same application preferences, which is how the
     * tests prove values were persisted.
     */
    private fun newRepo() = LauncherRepository(app)

    /**
     * One Pegasus entry for a 3DS game. The file line names the ROM, and the indented line
     * continues the description.
     */
    private val zeldaMetadata = """
        collection: 3DS

        game: 塞尔达传说 汉化版
        file: 塞尔达传说 汉化版.3ds
        developer: Nintendo EAD
        description: 林克的冒险。
          第二行说明。
    """.trimIndent()

    private fun game(id: String, index: Int, title: String, rom: String = "") =
        GridSlotItem(id = id, slotIndex = index, type = PlatformType.N3DS, title = title, romPath = rom)

    @Test
    fun gridLoadsInitialThenSavedSlotsAndClearsDemoMarkers() {
        val repo = newRepo()
        val first = repo.loadRootSlots()
        // An empty store yields 180 slots, every one EMPTY.
        assertEquals(180, first.size)
        assertTrue(first.all { it.type == PlatformType.EMPTY })

        first[3] = game("zelda", 3, "塞尔达传说", "/roms/zelda.3ds")
        repo.saveRootSlots(first)
        // Folder items are saved apart from the root grid and keep their parent folder id.
        repo.saveFolderItems(listOf(game("kirby", 0, "星之卡比").apply { parentFolderId = "folder_1" }))

        val loaded = newRepo().loadRootSlots()
        assertEquals(180, loaded.size)
        assertEquals("塞尔达传说", loaded[3].title)
        // The test never sets categoryId. It is filled from the title on the way through save and
        // load.
        assertEquals("zelda", loaded[3].categoryId)
        assertEquals("folder_1", newRepo().loadFolderItems().single().parentFolderId)

        loaded[7] = game("demo_x", 7, "演示卡").apply { isDemo = true }
        repo.saveRootSlots(loaded)
        val cleared = newRepo().loadRootSlots()
        // Zelda was saved at index 3 but comes back at index 0 once a demo slot has been saved. So
        // clearing demo markers also moves the remaining games to the front, while the grid keeps
        // all 180 slots.
        assertEquals("zelda", cleared[0].id)
        assertTrue(cleared.none { it.isDemo || it.id == "demo_x" })
        assertEquals(180, cleared.size)
    }

    @Test
    fun scanningAMediaPackFillsSlotsReportsProgressAndNotifies() {
        // The pack's folder is named 3DS, which gives the platform. Its one game has box art, a
        // logo, a video and a metadata entry.
        val pack = File(tmp.root, "pack/3DS").mediaPack(zeldaMetadata, "塞尔达传说 汉化版")
        val repo = newRepo()
        val progress = mutableListOf<Int>()

        // Returns the number of games found. The callback's first argument is the progress value,
        // collected in order.
        val count = repo.scanRomDirectories(pack.absolutePath) { p, _, _ -> progress += p }

        assertEquals(1, count)
        val slot = repo.loadRootSlots().first { it.type != PlatformType.EMPTY }
        // The title drops the suffix that follows the space in the metadata's game name.
        assertEquals("塞尔达传说", slot.title)
        assertEquals(PlatformType.N3DS, slot.type)
        assertEquals(File(pack, "media/塞尔达传说 汉化版/boxFront.png").absolutePath, slot.boxArtPath)
        assertTrue(slot.logoPath.endsWith("logo.png") && slot.videoPath.endsWith("video.mp4"))
        // The indented continuation line joins the description after a newline, without its
        // indent.
        assertEquals("林克的冒险。\n第二行说明。", slot.description)
        assertEquals("Nintendo EAD", slot.developer)
        assertEquals("zelda", slot.categoryId)
        // Progress passes through these fixed steps, in this order, for a one-game pack.
        assertEquals(listOf(5, 15, 25, 75, 96, 100), progress)
        assertEquals(File(pack, "media").absolutePath, repo.getLastMountedMediaDir())
        // Scanning remembers the pack as a custom ROM directory and its media subfolder as the
        // last one mounted.
        assertTrue(repo.getCustomRomDirs().contains(pack.absolutePath))
        val notifications = repo.loadNotifications()
        // Two default notifications plus one about the scan. The scan notification comes first and
        // names the box art file it found.
        assertEquals(3, notifications.size)
        assertTrue(notifications[0].body.contains("boxFront.png"))
    }

    @Test
    fun aSecondScanFindsANewFolder() {
        val repo = newRepo()
        assertEquals(1, repo.scanRomDirectories(File(tmp.root, "one/3DS").mediaPack(zeldaMetadata, "塞尔达传说 汉化版").absolutePath))

        // With empty metadata the title comes from the media folder name alone, and the folder
        // name NDS gives the platform.
        assertEquals(1, repo.scanRomDirectories(File(tmp.root, "two/NDS").mediaPack("", "马里奥赛车").absolutePath))
        assertTrue(repo.loadRootSlots().any { it.title == "马里奥赛车" })
    }

    @Test
    fun scannedFoldersTakeThePlatformTheirNameGives() {
        val repo = newRepo()
        // Full platform names and alternate names are mapped to short platform ids.
        val folders = mapOf("Genesis" to "MD", "PS Vita" to "VITA", "PlayStation Portable" to "PSP")
        for (name in folders.keys) repo.scanRomDirectories(File(tmp.root, "p/$name").mediaPack("", "Game $name").absolutePath)

        val slots = repo.loadRootSlots()
        for ((name, platform) in folders) assertEquals(platform, slots.first { it.title == "Game $name" }.platformId)
    }

    @Test
    fun mountingAndUnmountingDirectoriesAddsAndRemovesTheirGames() {
        val pack = File(tmp.root, "lib/3DS").mediaPack(zeldaMetadata, "塞尔达传说 汉化版", "星之卡比 汉化版")
        val other = File(tmp.root, "other/NDS").mediaPack("", "马里奥赛车")
        val repo = newRepo()

        // Each call returns the games added from that directory: two from the 3DS pack, one from
        // the NDS pack.
        assertEquals(2, repo.addMountedGameDirectory(pack.absolutePath))
        assertEquals(1, repo.addMountedGameDirectory(other.absolutePath))
        // Mounted directories are listed newest first, and mounting enables each directory's
        // platform.
        assertEquals(listOf(other.absolutePath, pack.absolutePath), repo.getMountedGameDirectories())
        assertTrue(repo.getEnabledPlatforms().containsAll(listOf("3DS", "NDS")))
        assertEquals(3, repo.loadRootSlots().count { it.type != PlatformType.EMPTY })
        // Scanning the same folder again refreshes its slots instead of adding new ones.
        repo.scanSingleDirectoryAndMerge(pack)
        assertEquals(3, repo.loadRootSlots().count { it.type != PlatformType.EMPTY })

        // Unmounting one directory removes only the games that came from it.
        repo.removeMountedGameDirectory(other.absolutePath)
        assertEquals(setOf("塞尔达传说", "星之卡比"), repo.loadRootSlots().filter { it.type != PlatformType.EMPTY }.map { it.title }.toSet())

        // Removing every mount clears the list and leaves the whole grid EMPTY.
        repo.removeAllMountedGameDirectories()
        assertTrue(repo.getMountedGameDirectories().isEmpty())
        assertTrue(repo.loadRootSlots().all { it.type == PlatformType.EMPTY })
    }

    @Test
    fun missingCoversAreRematchedFromTheMediaFolderBesideTheRom() {
        val roms = File(tmp.root, "roms")
        val rom = roms.write("Zelda.3ds")
        roms.write("media/Zelda/boxFront.png")
        roms.write("media/Zelda/logo.png")
        roms.write("media/Zelda/video.mp4")
        val repo = newRepo()

        // With empty current paths, the media folder named after the ROM's base name, beside the
        // ROM, supplies all three assets.
        val assets = repo.resolveMediaAssetsForRom(rom, "", "")
        assertEquals(File(roms, "media/Zelda/boxFront.png").absolutePath, assets.boxArtPath)

        val slots = repo.loadRootSlots()
        slots[0] = game("z", 0, "Zelda", rom.absolutePath)
        repo.saveRootSlots(slots)
        // Only the slot whose ROM has media beside it but no paths set is counted and filled.
        assertEquals(1, repo.rematchAllMissingCovers())
        val slot = repo.loadRootSlots()[0]
        assertEquals(assets.boxArtPath, slot.boxArtPath)
        assertEquals(assets.logoPath, slot.logoPath)
        assertEquals(assets.videoPath, slot.videoPath)
        // Nothing is missing any more, so a second pass changes nothing.
        assertEquals(0, repo.rematchAllMissingCovers())
    }

    @Test
    fun mediaLibrariesFollowTheMountedFoldersAndTheirSwitches() {
        val pack = File(tmp.root, "lib/3DS").mediaPack(zeldaMetadata, "塞尔达传说 汉化版")
        val repo = newRepo()
        repo.addMountedGameDirectory(pack.absolutePath)

        // Mounting the pack makes it the only discovered library, with its one game and enabled by
        // default.
        val library = repo.getDiscoveredMediaLibraries().single()
        assertEquals(pack.absolutePath, library.path)
        assertEquals(1, library.gameCount)
        assertTrue(library.isEnabled)

        // Libraries can be switched one at a time or all at once. Each switch shows up in the next
        // listing.
        repo.setMediaLibraryEnabled(pack.absolutePath, false)
        assertFalse(repo.getDiscoveredMediaLibraries().single().isEnabled)
        repo.setAllMediaLibrariesEnabled(true)
        assertTrue(repo.getDiscoveredMediaLibraries().single().isEnabled)
        repo.setAllMediaLibrariesEnabled(false)
        assertFalse(repo.getDiscoveredMediaLibraries().single().isEnabled)

        // Only the setting's round trip is checked. A slot scanned from the pack still has a valid
        // cover.
        repo.setHideGamesWithoutCover(true)
        assertTrue(repo.getHideGamesWithoutCover())
        val withCover = repo.loadRootSlots().first { it.type != PlatformType.EMPTY }
        assertTrue(repo.hasValidCover(withCover))
        // A box art path to a missing file is no cover, and an EMPTY slot has none. A folder slot
        // counts as covered even with no art at all.
        assertFalse(repo.hasValidCover(game("x", 1, "No cover").apply { boxArtPath = File(tmp.root, "gone.png").path }))
        assertFalse(repo.hasValidCover(GridSlotItem("empty_2", 2)))
        assertTrue(repo.hasValidCover(GridSlotItem("f", 3, PlatformType.FOLDER)))
    }

    @Test
    fun pegasusMetadataIsParsedInEveryEncodingAndFoundForGames() {
        val text = "game: 宝可梦 究极之日\nfile: Pokemon US.3ds\ndeveloper: GAME FREAK\ndescription: 第一段\n  接续\n\n  第二段\n\ngame: 火焰纹章\ndescription: 战棋\n"
        // The same text is written as UTF-8 with a byte order mark, as UTF-8 without one, and as
        // GB18030, and all three must parse the same.
        val bom = tmp.root.write("bom/metadata.pegasus.txt", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray())
        val plain = tmp.root.write("plain/metadata.pegasus.txt", text.toByteArray())
        val gbk = tmp.root.write("gbk/metadata.pegasus.txt", text.toByteArray(Charset.forName("GB18030")))
        val repo = newRepo()

        for (file in listOf(bom, plain, gbk)) {
            val entries = repo.parsePegasusMetadataFile(file)
            assertEquals(listOf("宝可梦 究极之日", "火焰纹章"), entries.map { it.game })
            // Indented lines continue the description. A blank line followed by an indented line
            // stays as an empty line, while the blank line before the next game line ends the
            // entry.
            assertEquals("第一段\n接续\n\n第二段", entries[0].description)
            assertEquals("Pokemon US.3ds", entries[0].file)
            assertEquals("GAME FREAK", entries[0].developer)
        }
        // A missing file parses to an empty list.
        assertTrue(repo.parsePegasusMetadataFile(File(tmp.root, "missing.txt")).isEmpty())

        // A game whose cover sits below the metadata file gets its description from it.
        val pack = tmp.root.write("3DS/metadata.pegasus.txt", text.toByteArray())
        val cover = tmp.root.write("3DS/media/宝可梦 究极之日/boxFront.png")
        val slot = game("p", 0, "宝可梦 究极之日").apply { boxArtPath = cover.absolutePath }
        // The cover lies under media inside the folder that holds the metadata file, so the entry
        // is found. The lookup also copies the developer onto the slot.
        assertEquals("第一段\n接续\n\n第二段", repo.resolveGameDescription(slot))
        assertEquals("GAME FREAK", slot.developer)
        // The entry is found by the ROM file name without its extension. An unknown name gives
        // null.
        assertEquals("GAME FREAK", repo.findPegasusMetadata("Pokemon US")?.developer)
        assertNull(repo.findPegasusMetadata("完全不存在的游戏名称"))

        assertTrue(repo.hasPegasusMetadata("3DS"))
        // The platform lookup ignores case: 3ds finds the file written under 3DS, read as UTF-8
        // with both games counted.
        val inspection = repo.inspectPegasusMetadataForPlatform("3ds")
        assertTrue(inspection.exists)
        assertEquals(pack.absolutePath, inspection.primaryFilePath)
        assertEquals(2, inspection.parsedGamesCount)
        assertEquals("UTF-8", inspection.detectedEncoding)
        assertFalse(newRepo().inspectPegasusMetadataForPlatform("PSP").exists)
    }

    @Test
    fun categoriesCanBeEditedAndGamesSortedIntoThem() {
        val repo = newRepo()
        // Built-in categories come first, with all at index 0. Their count marks where custom ones
        // begin.
        val defaultIds = repo.getCustomCategories().map { it.id }
        assertEquals("all", defaultIds[0])
        val builtInCount = defaultIds.size

        val mine = repo.addCustomCategory("我的收藏", isSeries = true, symbol = "⭐", color = Color.RED)
        // A series category gets the SERIES tag.
        assertEquals("SERIES", mine.englishTag)
        // A new category goes right after the built-ins, at index builtInCount, and is stored.
        assertEquals(builtInCount, newRepo().getCustomCategories().indexOfFirst { it.id == mine.id })
        repo.updateCustomCategory(mine.id, "角色扮演精选集", false, "🎲", Color.BLUE)
        val updated = newRepo().getCustomCategories().first { it.id == mine.id }
        // The short name keeps the first four characters of the new name, and the series flag is
        // updated.
        assertEquals("角色扮演", updated.shortName)
        assertFalse(updated.isSeries)

        // Built-in categories such as mario, and all itself, cannot be deleted.
        assertFalse(repo.deleteCustomCategory("mario"))
        assertFalse(repo.deleteCustomCategory("all"))
        // Nothing moves above index 1 into index 0, the category at index 0 cannot move down, and
        // the last category cannot move further down.
        assertFalse(repo.moveCategoryUp(1))
        assertFalse(repo.moveCategoryDown(0))
        assertFalse(repo.moveCategoryDown(builtInCount))
        assertTrue(repo.moveCategoryUp(builtInCount))
        assertEquals(mine.id, repo.getCustomCategories()[builtInCount - 1].id)
        assertTrue(repo.deleteCustomCategory(mine.id))
        // A move after the deletion is undone by the reset, which restores the default ids in
        // their order.
        repo.moveCategoryDown(1)
        repo.resetCategoriesToDefault()
        assertEquals(defaultIds, newRepo().getCustomCategories().map { it.id })

        val zelda = game("z", 0, "塞尔达传说 时之笛", "/roms/Zelda.3ds")
        // all holds every game and zelda matches by title. A custom category holds only games
        // added to it.
        assertTrue(repo.isGameInCategory("all", zelda))
        assertTrue(repo.isGameInCategory("zelda", zelda))
        assertFalse(repo.isGameInCategory("mario", zelda))
        assertFalse(repo.isGameInCategory("cat_custom", zelda))
        repo.addGameToCategory("cat_custom", zelda)
        // Taking a game out of a category it matches by title is stored, and adding it back
        // restores membership.
        repo.removeGameFromCategory("zelda", zelda)
        val fresh = newRepo()
        assertTrue(fresh.isGameInCategory("cat_custom", zelda))
        assertFalse(fresh.isGameInCategory("zelda", zelda))
        fresh.addGameToCategory("zelda", zelda)
        assertTrue(fresh.isGameInCategory("zelda", zelda))

        repo.setCurrentCategoryId("rpg")
        assertEquals("rpg", newRepo().getCurrentCategoryId())
    }

    @Test
    fun platformEmulatorsResolveInTheirOrder() {
        val repo = newRepo()
        // Only 3DS is enabled by default. Saved ids are stored in upper case.
        assertEquals(setOf("3DS"), repo.getEnabledPlatforms())
        repo.saveEnabledPlatforms(setOf("nds", "gba"))
        assertEquals(setOf("NDS", "GBA"), newRepo().getEnabledPlatforms())

        // Nothing installed: the catalog default.
        assertEquals("org.citra.emu", repo.getPlatformEmulator("3DS"))
        // Platform ids match in any case. GBA's catalog default is this RetroArch package.
        assertEquals("com.retroarch.aarch64", repo.getPlatformEmulator("gba"))

        // A detected installed emulator, remembered as the 3DS default.
        installPackage("org.citra.citra_emu")
        // Once detected, citra is also saved as the default 3DS emulator.
        assertEquals("org.citra.citra_emu", repo.getPlatformEmulator("3DS"))
        assertEquals("org.citra.citra_emu", repo.getDefault3dsEmulatorPkg())

        // A saved default beats detection; a user mapping beats the saved default.
        installPackage("io.github.lime3ds.android")
        repo.setDefault3dsEmulatorPkg("io.github.lime3ds.android")
        assertEquals("io.github.lime3ds.android", repo.getPlatformEmulator("3DS"))
        installPackage("me.magnum.melonds")
        installPackage("com.dsemu.drastic")
        repo.setDefaultNdsEmulatorPkg("com.dsemu.drastic")
        repo.setPlatformEmulator("nds", "me.magnum.melonds")
        // The installed melonDS mapping beats the saved DraStic default, and the choice holds in a
        // new repository.
        assertEquals("me.magnum.melonds", newRepo().getPlatformEmulator("NDS"))
        // The map holds only the user mappings, keyed by upper-case platform id.
        assertEquals(mapOf("NDS" to "me.magnum.melonds"), repo.getPlatformEmulatorMap())

        // A mapping to an app that is not installed falls through to detection.
        repo.setPlatformEmulator("3DS", "not.installed.emu")
        // citra is returned here, not the saved and installed lime3ds default.
        assertEquals("org.citra.citra_emu", repo.getPlatformEmulator("3DS"))
    }

    @Test
    fun settingsPersistWithinTheirClamps() {
        val repo = newRepo()
        // BOXART_3D is the starting mode, and cycling moves to DUAL_HYBRID.
        assertEquals(UpperDisplayMode.BOXART_3D, repo.getUpperDisplayMode())
        assertEquals(UpperDisplayMode.DUAL_HYBRID, repo.cycleNextUpperDisplayMode())
        repo.setUpperDisplayMode(UpperDisplayMode.CINEMA_PURE)
        // CINEMA_PURE turns off both upper-screen box art and logo, and cycling from it gives
        // LOGO_ONLY.
        assertFalse(repo.getShowUpperBoxart())
        assertFalse(repo.getShowUpperLogo())
        assertEquals(UpperDisplayMode.LOGO_ONLY, repo.cycleNextUpperDisplayMode())

        repo.setMainScreenRetroFilterEnabled(true)
        repo.setMainScreenRetroFilterType("SCANLINE")
        // Out-of-range values are stored clamped. The new repository below shows each limit.
        repo.setMainScreenRetroFilterOpacity(95)
        repo.setSubscreenRetroFilterOpacity(2)
        repo.setThemeId("zelda_gold")
        repo.setGridRows(9)
        repo.setSfxVolume(150)
        repo.setSfxEnabled(false)
        repo.setBgmEnabled(false)
        repo.setPlayCoins(999)
        repo.setStepsCount(-40)
        repo.setAutoRandomIntervalSec(1)

        // Limits seen: main filter opacity at most 80, subscreen opacity at least 10, grid rows at
        // most 6, volume at most 100, coins at most 300, steps at least 0 and random interval at
        // least 3 seconds.
        val fresh = newRepo()
        assertTrue(fresh.getMainScreenRetroFilterEnabled())
        assertEquals("SCANLINE", fresh.getMainScreenRetroFilterType())
        assertEquals(80, fresh.getMainScreenRetroFilterOpacity())
        assertEquals(10, fresh.getSubscreenRetroFilterOpacity())
        assertEquals("zelda_gold", fresh.getThemeId())
        assertEquals(6, fresh.getGridRows())
        assertEquals(100, fresh.getSfxVolume())
        assertFalse(fresh.getSfxEnabled())
        assertFalse(fresh.getBgmEnabled())
        assertEquals(300, fresh.getPlayCoins())
        assertEquals(0, fresh.getStepsCount())
        assertEquals(3, fresh.getAutoRandomIntervalSec())
        fresh.setGridRows(0)
        fresh.setSfxVolume(-3)
        // The lower limits: grid rows at least 1, volume at least 0.
        assertEquals(1, fresh.getGridRows())
        assertEquals(0, fresh.getSfxVolume())
    }

    @Test
    fun notesNotificationsAndFriendProfileAreKept() {
        val repo = newRepo()
        // A note never saved comes back with empty text for the given id and title.
        val note = repo.loadGameNote("g1", "塞尔达传说")
        assertEquals("", note.textMemo)
        note.textMemo = "水之神殿的钥匙在二楼"
        // Strokes persist with their color, width and points, and the points are compared by value
        // after reload.
        note.strokes.add(NoteStroke("#E60012", 4f, mutableListOf(StrokePoint(1f, 2f), StrokePoint(3f, 4f))))
        repo.saveGameNote(note)
        val loaded = newRepo().loadGameNote("g1", "塞尔达传说")
        assertEquals("水之神殿的钥匙在二楼", loaded.textMemo)
        assertEquals(StrokePoint(3f, 4f), loaded.strokes[0].points[1])

        // A new store starts with two default notifications.
        assertEquals(listOf("notif_welcome", "notif_streetpass"), repo.loadNotifications().map { it.id })
        for (i in 1..35) repo.addNotification("通知 $i", "系统", "内容 $i", isSpotPass = i % 2 == 0)
        val notifications = newRepo().loadNotifications()
        // Two defaults plus 35 added make 37. Only the newest 30 are kept, newest first, and
        // number 35 is odd, so it is not SpotPass.
        assertEquals(30, notifications.size)
        assertEquals("通知 35", notifications[0].title)
        assertFalse(notifications[0].isSpotPass)

        // The friend profile starts equal to a default FriendProfile and keeps a saved name.
        assertEquals(FriendProfile(), repo.loadFriendProfile())
        repo.saveFriendProfile(FriendProfile(miiName = "林克", isOnline = false))
        assertEquals("林克", newRepo().loadFriendProfile().miiName)
    }

    @Test
    fun installedAppsAndStorageRootsAreListed() {
        // Both apps have launcher activities. beta is installed first with a lower-case label, yet
        // alpha is listed first, with its activity and the ANDROID_APP type.
        installPackage("com.example.beta", "beta", "com.example.beta.Main")
        installPackage("com.example.alpha", "Alpha", "com.example.alpha.Start")
        val apps = newRepo().queryAllInstalledApps()
        assertEquals(listOf("com.example.alpha", "com.example.beta"), apps.map { it.packageName })
        assertEquals("com.example.alpha.Start", apps[0].activityName)
        assertEquals(PlatformType.ANDROID_APP, apps[0].type)

        val repo = newRepo()
        val internal = Environment.getExternalStorageDirectory()
        val roots = repo.discoverStorageRoots()
        assertTrue(roots.contains(internal))
        assertTrue(repo.isInternalStorage(File("/storage/emulated/0/roms")))
        // A path under /storage/emulated/0 counts as internal. A /storage path with a volume-id
        // style name counts as a TF card.
        assertTrue(repo.isTfCard(File("/storage/1A2B-3C4D")))
        assertEquals(ScanStorageScope.BOTH, repo.getScanStorageScope())
        repo.setScanStorageScope(ScanStorageScope.INTERNAL_ONLY)
        // Each scope limits the active roots: internal only gives the external storage directory,
        // SD card only gives the roots that count as TF cards.
        assertEquals(listOf(internal), newRepo().getActiveStorageRoots())
        repo.setScanStorageScope(ScanStorageScope.SDCARD_ONLY)
        assertEquals(roots.filter { repo.isTfCard(it) }, newRepo().getActiveStorageRoots())
        assertEquals(roots.first { repo.isTfCard(it) }.absolutePath, repo.getDetectedTfCardPath())
    }

    @Test
    fun unreadableStoredDataFallsBackToDefaults() {
        // Every stored list is corrupt or empty before the repository is built.
        app.getSharedPreferences("launcher_3ds_prefs", 0).edit()
            .putString("grid_slots_v2", "{not json")
            .putString("enabled_platforms_v1", "[")
            .putString("custom_categories_list_v2", "oops")
            .putString("notifications_list", "[]")
            .commit()
        val repo = newRepo()
        assertEquals(180, repo.loadRootSlots().size)
        assertEquals(setOf("3DS"), repo.getEnabledPlatforms())
        assertEquals("all", repo.getCustomCategories()[0].id)
        // Even a valid empty notification list falls back to the two defaults.
        assertEquals(2, repo.loadNotifications().size)
    }
}
