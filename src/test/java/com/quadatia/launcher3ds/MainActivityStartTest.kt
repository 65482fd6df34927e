package com.quadatia.launcher3ds

import android.graphics.Bitmap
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {

    @Test
    fun homeScreenListsTheRepositorySlots() {
        val repo = LauncherRepository(RuntimeEnvironment.getApplication())
        val slots = repo.loadRootSlots()
        slots[0] = GridSlotItem(id = "g1", slotIndex = 0, type = PlatformType.N3DS, title = "塞尔达传说")
        slots[2] = GridSlotItem(id = "f1", slotIndex = 2, type = PlatformType.FOLDER, title = "收藏", folderLetter = "收")
        repo.saveRootSlots(slots)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(repo.loadRootSlots().size, activity.slotGrid.childCount)
        assertEquals("塞尔达传说", (activity.slotGrid.getChildAt(0) as TextView).text.toString())
        assertEquals("", (activity.slotGrid.getChildAt(1) as TextView).text.toString())
        assertEquals("📁 收\n收藏", (activity.slotGrid.getChildAt(2) as TextView).text.toString())

        // The README's start command: this test writes the home screen to target/home-screen.png.
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
