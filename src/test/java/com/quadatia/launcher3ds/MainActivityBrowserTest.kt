/*
 * Robolectric tests that drive MainActivity's directory and file browser dialogs by clicking views
 * found by their labels, using files created under the emulated external storage directory. They
 * cover navigating and picking a mount path, ticking several folders and mounting them, and
 * setting a slot's ROM and box art from the per-slot browser. Results are checked through dialog
 * views, toasts and a fresh LauncherRepository.
 */
package com.quadatia.launcher3ds

import android.app.AlertDialog
import android.os.Environment
import android.widget.CheckBox
import android.widget.EditText
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.storage.LauncherRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityBrowserTest {

    /**
     * This is a getter, so each use asks Environment again.
     */
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /**
     * setup() takes the activity through create, start and resume, so its views exist before the
     * test touches them.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun browsingAndPickingFillsThePathField() {
        // The folders must exist on disk before the browser can list them.
        File(storage, "games/3DS").mkdirs()
        val mount = start().showMountDirectoryDialog()
        val mountView = shadowOf(mount).view
        mountView.textView("浏览").performClick()
        val browser = latestDialog()
        val view = shadowOf(browser).view

        // Browsing starts from the storage root list and goes down two levels. The path label is
        // read after each step: it shows games/3DS after going down and the parent directory after
        // the up arrow.
        view.textView("💾 ${storage.absolutePath}").performClick()
        view.textView("📁 games").performClick()
        view.textView("📁 3DS").performClick()
        assertEquals(File(storage, "games/3DS").absolutePath, view.textView("/").text.toString())
        view.textView("⬆").performClick()
        assertEquals(File(storage, "games").absolutePath, view.textView("/").text.toString())
        // The accept button hands the directory on display back to the mount dialog, whose single
        // text field must then hold that path.
        browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()

        assertEquals(File(storage, "games").absolutePath, mountView.viewsOf<EditText>().single().text.toString())
    }

    @Test
    fun tickingTwoFoldersAndMountingAddsTheirGames() {
        // There are two platform folders under one parent with one game each, so mounting both
        // should add exactly two games.
        File(storage, "packs/3DS").mediaPack("", "塞尔达传说")
        File(storage, "packs/NDS").mediaPack("", "逆转裁判")
        val activity = start()
        val mount = activity.showMountDirectoryDialog()
        shadowOf(mount).view.textView("浏览").performClick()
        val browser = latestDialog()
        val view = shadowOf(browser).view
        view.textView("💾 ${storage.absolutePath}").performClick()
        view.textView("📁 packs").performClick()
        // Ticking every checkbox in packs selects both subfolders, and the summary line counts
        // them.
        view.viewsOf<CheckBox>().forEach { it.isChecked = true }
        assertEquals("已勾选 2 个目录", view.textView("已勾选").text.toString())
        view.textView("  • ${File(storage, "packs/NDS").absolutePath}")
        // The browser is closed with its negative button, yet the ticked folders still reach the
        // mount dialog, whose positive button mounts them.
        browser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        mount.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()

        // Only the non-EMPTY root slots are compared, and as a set, so the slots the games land in
        // are not checked.
        assertEquals(setOf("塞尔达传说", "逆转裁判"), activity.rootSlots.filter { it.type != PlatformType.EMPTY }.map { it.title }.toSet())
        assertEquals("已挂载 2 个目录，扫描到 2 款游戏", ShadowToast.getTextOfLatestToast())
        activity.slotGrid.textView("塞尔达传说")
    }

    @Test
    fun slotBrowserPickIsSavedToTheSlotAndLoadsBack() {
        // The slot's stored romPath points at a missing file, so the browser pick is what gives it
        // a real path.
        val rom = File(storage, "moved/Zelda.3ds").apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096)) }
        val cover = File(storage, "moved/Zelda.png").apply { writeBytes(ByteArray(128)) }
        // The repository is built from an activity that has not been started, so the slot is saved
        // before the launcher first loads it.
        val repo = LauncherRepository(Robolectric.buildActivity(MainActivity::class.java).get().application)
        val slots = repo.loadRootSlots()
        slots[0] = GridSlotItem("zelda", 0, PlatformType.N3DS, title = "Zelda", romPath = "/gone/Zelda.3ds")
        repo.saveRootSlots(slots)
        val activity = start()

        // An empty extension set lists both the ROM and the image. The later call with png narrows
        // the list to images.
        val browser = activity.showSlotFileBrowser(activity.rootSlots[0], emptySet())
        val view = shadowOf(browser).view
        view.textView("💾 ${storage.absolutePath}").performClick()
        view.textView("📁 moved").performClick()
        // The row's action buttons are siblings of the file label, so they are looked up from its
        // parent.
        val romRow = view.textView("📄 Zelda.3ds").parent as android.view.View
        romRow.textView("设为 ROM").performClick()
        assertEquals("已为「Zelda」设置 ROM：Zelda.3ds", ShadowToast.getTextOfLatestToast())
        val coverRow = view.textView("📄 Zelda.png").parent as android.view.View
        coverRow.textView("设为封面").performClick()

        // A fresh repository reads the slot back, which shows that both picks were saved to
        // storage.
        val saved = LauncherRepository(activity).loadRootSlots()[0]
        assertEquals(rom.absolutePath, saved.romPath)
        assertEquals(cover.absolutePath, saved.boxArtPath)

        // Box art mode shows only the image files.
        val images = shadowOf(activity.showSlotFileBrowser(activity.rootSlots[0], setOf("png"))).view
        assertEquals(listOf("📄 Zelda.png"), images.viewsOf<android.widget.TextView>().map { it.text.toString() }.filter { it.startsWith("📄") })
    }
}
