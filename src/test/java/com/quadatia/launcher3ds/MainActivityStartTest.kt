/*
 * Robolectric tests, with native graphics, for what MainActivity shows and does at start: grid
 * cells built from saved slots, hiding games whose cover file is missing, launching a 2D game with
 * the filter overlay, and asking for overlay permission. Each test saves repository state before
 * building the activity. An @After step hides all filter overlays so none carry into the next
 * test.
 */
package com.quadatia.launcher3ds

import android.graphics.Bitmap
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import com.quadatia.launcher3ds.overlay.LauncherRetroFilterManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.storage.LauncherRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE mode renders real pixels, which the home screen snapshot needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {

    @Test
    fun homeScreenListsTheRepositorySlots() {
        val repo = LauncherRepository(RuntimeEnvironment.getApplication())
        val slots = repo.loadRootSlots()
        // Only slots 0 and 2 are set, and slot 1 stays as loaded.
        slots[0] = GridSlotItem(id = "g1", slotIndex = 0, type = PlatformType.N3DS, title = "塞尔达传说")
        slots[2] = GridSlotItem(id = "f1", slotIndex = 2, type = PlatformType.FOLDER, title = "收藏", folderLetter = "收")
        repo.saveRootSlots(slots)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The grid has one child per stored slot, empty ones included.
        assertEquals(repo.loadRootSlots().size, activity.slotGrid.childCount)
        assertEquals("塞尔达传说", (activity.slotGrid.getChildAt(0) as TextView).text.toString())
        // Slot 1 was never filled, so its cell shows empty text.
        assertEquals("", (activity.slotGrid.getChildAt(1) as TextView).text.toString())
        // A folder cell shows its folderLetter after the folder emoji, then the title on a new
        // line.
        assertEquals("📁 收\n收藏", (activity.slotGrid.getChildAt(2) as TextView).text.toString())

        // The README's start command: this test writes the home screen to target/home-screen.png.
        val root = activity.window.decorView
        // An exact 720 by 1280 measure and layout gives the decor view a known size before it is
        // drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test run's working directory, and the stream fails if the
        // target folder does not exist.
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @After
    fun hideFilters() {
        // This runs after every test so that later tests start with no filter views in the window
        // manager.
        LauncherRetroFilterManager.hideAll()
        idleMain()
    }

    @Test
    fun coverlessGameIsHiddenWhileTheSettingIsOn() {
        val repo = LauncherRepository(RuntimeEnvironment.getApplication())
        val slots = repo.loadRootSlots()
        // The cover path points at a file that does not exist, so the game counts as coverless.
        slots[0] = GridSlotItem(id = "g1", slotIndex = 0, type = PlatformType.N3DS, title = "塞尔达传说", boxArtPath = "/gone/boxFront.png")
        repo.saveRootSlots(slots)
        repo.setHideGamesWithoutCover(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("", (activity.slotGrid.getChildAt(0) as TextView).text.toString())
        // A hidden cell also loses its click listener.
        assertFalse(activity.slotGrid.getChildAt(0).hasOnClickListeners())

        repo.setHideGamesWithoutCover(false)
        // refreshGrid picks up the changed setting without restarting the activity.
        activity.refreshGrid()
        assertEquals("塞尔达传说", (activity.slotGrid.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun tappedTwoDimensionalGameGetsTheMainFilterByAuto2D() {
        ShadowSettings.setCanDrawOverlays(true)
        // The tap is expected to start this installed package.
        installPackage("com.retroarch.aarch64")
        val rom = File(RuntimeEnvironment.getApplication().cacheDir, "GBA/Metroid.gba").apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096)) }
        val repo = LauncherRepository(RuntimeEnvironment.getApplication())
        val slots = repo.loadRootSlots()
        // The type is N3DS while platformId is GBA. The filter check below relies on this game
        // being treated as 2D.
        slots[0] = GridSlotItem(id = "m1", slotIndex = 0, type = PlatformType.N3DS, platformId = "GBA", title = "Metroid", romPath = rom.absolutePath)
        repo.saveRootSlots(slots)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        // There is no filter view before the tap, so the one counted afterwards comes from the
        // launch.
        assertTrue(windows.views.none { it is LauncherRetroFilterManager.RetroFilterView })

        activity.slotGrid.getChildAt(0).performClick()
        idleMain()
        assertEquals("com.retroarch.aarch64", shadowOf(activity).nextStartedActivity.component?.packageName)
        assertEquals(1, windows.views.count { it is LauncherRetroFilterManager.RetroFilterView })
    }

    @Test
    fun enabledFilterWithoutPermissionAsksForIt() {
        // Overlay permission is denied while the filter is switched on in settings.
        ShadowSettings.setCanDrawOverlays(false)
        LauncherRepository(RuntimeEnvironment.getApplication()).setMainScreenRetroFilterEnabled(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Starting the activity opens the system screen for granting overlay permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }
}
