/*
 * Robolectric tests for MainActivity's emulator pickers. Packages are installed through a test
 * helper before launch, then the picker dialog's items are read and clicked through its shadow.
 * The result is checked in LauncherRepository and the toast text, and for the default picker also
 * in ToneGenerator's shadow.
 */
package com.quadatia.launcher3ds

import android.widget.Button
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.storage.LauncherRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityPickersTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun defaultEmulatorPickerSavesThePickAndPlaysTheTone() {
        // The package installed here is the one the picker must mark as installed and then save as
        // the DS default.
        installPackage("me.magnum.melonds")
        val activity = start()
        val dialog = activity.showDefaultEmulatorPicker(PlatformType.NDS)
        val items = shadowOf(dialog).items.map { it.toString() }
        val melon = items.indexOfFirst { it.endsWith("melonDS") }
        // A check mark prefix marks an installed emulator and an empty box one that is not. Item 0
        // is not installed here.
        assertTrue(items[melon].startsWith("✅"))
        assertTrue(items[0].startsWith("⬜"))

        shadowOf(dialog).clickOnItem(melon)

        assertEquals("me.magnum.melonds", LauncherRepository(activity).getDefaultNdsEmulatorPkg())
        // Picking for NDS leaves the 3DS default empty.
        assertEquals("", activity.repo.getDefault3dsEmulatorPkg())
        // The pick plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertEquals("已设为默认模拟器：melonDS", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customAppPickBecomesThePlatformsEmulator() {
        installPackage("com.example.ds", "My DS", "com.example.ds.Play")
        installPackage("com.example.notes", "A Notes", "com.example.notes.Main")
        val activity = start()
        val dialog = activity.onPickCustomInstalledAppRequested(PlatformType.NDS)
        val items = shadowOf(dialog).items.map { it.toString() }
        // The labels come back in alphabetical order, not install order, so index 1 is the DS app.
        assertEquals(listOf("A Notes", "My DS"), items)

        shadowOf(dialog).clickOnItem(1)

        // The binding is stored under the platform id, here NDS.
        assertEquals("com.example.ds", LauncherRepository(activity).getPlatformEmulator("NDS"))
        assertEquals("已成功绑定模拟器：My DS", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun libraryPanelBindsAnEmulatorAndCountsTheGames() {
        val repo = LauncherRepository(RuntimeEnvironment.getApplication())
        repo.saveEnabledPlatforms(setOf("3DS", "NDS"))
        val slots = repo.loadRootSlots()
        slots[0] = GridSlotItem("a", 0, PlatformType.N3DS, title = "A")
        slots[1] = GridSlotItem("b", 1, PlatformType.N3DS, title = "B")
        slots[2] = GridSlotItem("c", 2, PlatformType.NDS, platformId = "NDS", title = "C")
        // The folder in slot 3 is not counted, so 3DS has 2 games and NDS has 1.
        slots[3] = GridSlotItem("f", 3, PlatformType.FOLDER, title = "F")
        repo.saveRootSlots(slots)
        installPackage("org.example.three", "Three Emu", "org.example.three.Go")
        val activity = start()

        // The key type is Any?, as in PlatformGameCountsGrouping. Slots a and b set no platformId
        // and still count under 3DS.
        assertEquals(mapOf<Any?, Int>("3DS" to 2, "NDS" to 1), activity.getPlatformGameCounts())
        val panel = shadowOf(activity.showGameLibraryPanel()).view
        panel.textView("Nintendo 3DS (3DS/CCI/CIA) · 2 款游戏")
        panel.textView("Nintendo DS (NDS) · 1 款游戏")
        // Before any binding the 3DS button shows a default package name, so it is found by that
        // prefix.
        val button = panel.viewsOf<Button>().first { it.text.startsWith("🎮 org.citra.emu") }

        button.performClick()
        val picker = latestDialog()
        // The picker is the latest dialog, and its item is chosen by label rather than by
        // position.
        shadowOf(picker).clickOnItem(shadowOf(picker).items.indexOfFirst { it == "Three Emu" })

        // The same button gets its new label in place after the pick.
        assertEquals("🎮 Three Emu", button.text.toString())
        assertEquals("org.example.three", LauncherRepository(activity).getPlatformEmulator("3DS"))
        assertEquals("已为 Nintendo 3DS (3DS/CCI/CIA) 绑定模拟器：Three Emu", ShadowToast.getTextOfLatestToast())
    }
}
