/*
 * Tests LauncherRetroFilterManager, which adds and removes RetroFilterView overlays through
 * WindowManager on the main display and on a second display. Each call is followed by idleMain
 * because the views only show up once work posted to the main looper has run. Overlays are counted
 * by reading the views held by Robolectric's window manager shadow for the given context.
 */
package com.quadatia.launcher3ds.overlay

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager
import com.quadatia.launcher3ds.idleMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LauncherRetroFilterManagerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The context decides which display's window manager is read, so a display context finds only
     * the overlays on that display.
     */
    private fun overlays(context: Context) =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .views.filterIsInstance<LauncherRetroFilterManager.RetroFilterView>()

    /**
     * The manager is called without an instance, so its overlays can outlive a test. Hiding them
     * here gives each test an empty start.
     */
    @After
    fun hideAll() {
        LauncherRetroFilterManager.hideAll()
        idleMain()
    }

    @Test
    fun mainOverlayIsAddedRepaintedAndRemoved() {
        ShadowSettings.setCanDrawOverlays(true)
        LauncherRetroFilterManager.showMain(app, "SCANLINE", 30)
        idleMain()
        val view = overlays(app).single()

        LauncherRetroFilterManager.updateMain(app, true, "DOT_MATRIX", 95)
        idleMain()
        // Changing type and opacity repaints the existing view instead of adding a second one.
        assertSame(view, overlays(app).single())

        LauncherRetroFilterManager.hideMain()
        idleMain()
        assertTrue(overlays(app).isEmpty())
        // After hideMain, updateMain with true adds an overlay again, and with false removes it.
        LauncherRetroFilterManager.updateMain(app, true, "LCD_3X", 20)
        idleMain()
        assertEquals(1, overlays(app).size)
        LauncherRetroFilterManager.updateMain(app, false)
        idleMain()
        assertTrue(overlays(app).isEmpty())
    }

    @Test
    fun secondaryOverlayGoesToTheSecondDisplayOnly() {
        ShadowSettings.setCanDrawOverlays(true)
        LauncherRetroFilterManager.showSecondary(app, "CRT_APERTURE", 40)
        idleMain()
        // With only the default display present, showSecondary adds nothing.
        assertTrue(overlays(app).isEmpty())

        val id = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        val display = (app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(id)
        // Once a second display exists, updateSecondary adds the view there. It is found through
        // that display's context.
        LauncherRetroFilterManager.updateSecondary(app, true, "CRT_APERTURE", 40)
        idleMain()
        val view = overlays(app.createDisplayContext(display)).single()
        assertEquals(id, view.context.display?.displayId)
        assertTrue(display.displayId != Display.DEFAULT_DISPLAY)
    }

    @Test
    fun nothingIsAddedWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        LauncherRetroFilterManager.showMain(app, "LCD_3X", 20)
        // Without the overlay permission neither call adds a view, even with default type and
        // opacity.
        LauncherRetroFilterManager.updateMain(app, true)
        idleMain()
        assertTrue(overlays(app).isEmpty())
    }
}
