/*
 * Checks MainActivity.launchSlot, which turns a grid slot into a started activity. The tests cover
 * the chosen emulator package, the ROM URI and extras, the launch broadcast, zip extraction for
 * DraStic and plain app launches. They also cover the toasts and the false result when a ROM or an
 * emulator is missing. installPackage makes emulators appear installed, and each started intent is
 * read back through Robolectric's activity shadow.
 */
package com.quadatia.launcher3ds.emulator

import android.content.Intent
import com.quadatia.launcher3ds.MainActivity
import com.quadatia.launcher3ds.installPackage
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EmulatorLauncherTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * setup drives the activity through create, start and resume, so its repository is ready
     * before launchSlot runs.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only the launch after
     * the previous one.
     */
    private fun MainActivity.launched(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun gamesStartTheEmulatorChosenByTheRules() {
        installPackage("org.citra.citra_emu")
        installPackage("io.github.lime3ds.android")
        // The ROM is a real file. A missing path makes launchSlot fail with a toast, as the last
        // test shows.
        val rom = tmp.root.write("3DS/Zelda.3ds")
        val activity = start()
        val slot = GridSlotItem("z", 0, PlatformType.N3DS, title = "Zelda", romPath = rom.absolutePath)

        // Detection picks the first installed known 3DS emulator.
        assertTrue(activity.launchSlot(slot))
        var intent = activity.launched()
        assertEquals("org.citra.citra_emu", intent.component?.packageName)
        // The emulator gets the ROM two ways: as a content URI made from the file provider's root
        // path plus the canonical path, and as a plain path extra.
        assertEquals("content://com.quadatia.launcher3ds.fileprovider/root" + rom.canonicalPath, intent.data.toString())
        assertEquals(rom.absolutePath, intent.getStringExtra("SelectedGame"))
        val broadcast = shadowOf(activity).broadcastIntents.last()
        assertEquals("com.quadatia.launcher3ds.ACTION_GAME_LAUNCHED", broadcast.action)
        assertEquals("Zelda", broadcast.getStringExtra("extra_title"))
        assertEquals("org.citra.citra_emu", broadcast.getStringExtra("extra_package"))

        // The platform's bound emulator beats detection, and the slot's own choice beats both.
        activity.repo.setPlatformEmulator("3DS", "io.github.lime3ds.android")
        activity.launchSlot(slot)
        assertEquals("io.github.lime3ds.android", activity.launched().component?.packageName)
        slot.preferredEmulatorPkg = "org.citra.citra_emu"
        activity.launchSlot(slot)
        intent = activity.launched()
        assertEquals("org.citra.citra_emu", intent.component?.packageName)
    }

    @Test
    fun zippedDsGameIsExtractedForDraStic() {
        installPackage("com.dsemu.drastic")
        // The zip holds a text file and one .nds entry of 4096 bytes.
        val zip = File(tmp.root, "NDS/Mario.zip")
        zip.parentFile?.mkdirs()
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("readme.txt")); it.write("x".toByteArray()); it.closeEntry()
            it.putNextEntry(ZipEntry("mario.nds")); it.write(ByteArray(4096) { 3 }); it.closeEntry()
        }
        val activity = start()

        assertTrue(activity.launchSlot(GridSlotItem("m", 0, PlatformType.NDS, platformId = "NDS", title = "Mario", romPath = zip.absolutePath)))

        // Only the .nds entry is extracted, beside the zip and under the zip's base name. DraStic
        // then gets a file URI to it through ACTION_VIEW.
        val extracted = File(tmp.root, "NDS/Mario.nds")
        assertEquals(4096L, extracted.length())
        val intent = activity.launched()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.dsemu.drastic/com.dsemu.drastic.DraSticActivity", intent.component?.flattenToString())
        assertEquals("file://" + extracted.absolutePath, intent.data.toString())
    }

    @Test
    fun appSlotsStartTheAppAndMissingPiecesToastAndFail() {
        val activity = start()
        // An app slot starts the component it names. The short form drops the repeated package
        // prefix from the class name.
        assertTrue(activity.launchSlot(GridSlotItem("app", 0, PlatformType.ANDROID_APP, packageName = "com.example.app", activityName = "com.example.app.Main")))
        assertEquals("com.example.app/.Main", activity.launched().component?.flattenToShortString())

        // With an emulator for 3DS installed, the failure below can only come from the missing
        // ROM.
        installPackage("org.citra.emu")
        assertFalse(activity.launchSlot(GridSlotItem("g", 1, PlatformType.N3DS, title = "Gone", romPath = "/gone/Gone.3ds")))
        assertEquals("未找到 ROM 文件：/gone/Gone.3ds", ShadowToast.getTextOfLatestToast())

        // This ROM exists, but no PSP emulator is installed. The toast names the platform and the
        // emulator to install, and no activity is started.
        val psp = tmp.root.write("PSP/Game.iso")
        assertFalse(activity.launchSlot(GridSlotItem("p", 2, PlatformType.N3DS, platformId = "PSP", title = "Game", romPath = psp.absolutePath)))
        assertEquals("未检测到已安装的 索尼 PSP 模拟器，请先安装 PPSSPP", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // A slot built from only an id and an index fails.
        assertFalse(activity.launchSlot(GridSlotItem("e", 3)))
    }
}
