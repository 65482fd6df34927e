/*
 * Robolectric tests for MainActivity's slot edits: game notes, clearing a slot, moving items out
 * of folders, deleting folders, swapping slots and filling a new folder. Each test seeds root
 * slots and folder items through LauncherRepository before the activity starts, then calls the
 * activity's method directly. It checks what a fresh repository load returns, so the assertions
 * cover what was saved and not only the in-memory lists.
 */
package com.quadatia.launcher3ds

import android.app.AlertDialog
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityEditsTest {

    /**
     * This builds a new repository on every use.
     */
    private val repo get() = LauncherRepository(RuntimeEnvironment.getApplication())

    /**
     * Only the exact string NDS gives the NDS type, and any other platform id gets N3DS. An empty
     * folder argument makes a root item.
     */
    private fun game(id: String, index: Int, title: String, platform: String = "3DS", folder: String = "") = GridSlotItem(
        id, index, if (platform == "NDS") PlatformType.NDS else PlatformType.N3DS,
        platformId = platform, title = title, parentFolderId = folder
    )

    /** Saves these root slots and folder items, then starts the launcher on them. */
    private fun start(root: List<GridSlotItem>, inFolders: List<GridSlotItem> = emptyList()): MainActivity {
        // It starts from the stored slot list and overwrites only the given indices, so the list
        // keeps its length and the other slots stay as loaded.
        val slots = repo.loadRootSlots()
        for (slot in root) slots[slot.slotIndex] = slot
        repo.saveRootSlots(slots)
        repo.saveFolderItems(inFolders)
        // The activity is built only after both saves, so it loads the seeded data when it starts.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Folder items belong to this folder when their parentFolderId equals folder_1.
     */
    private val folder = GridSlotItem("folder_1", 0, PlatformType.FOLDER, title = "收藏", folderLetter = "收")

    @Test
    fun savedMemoShowsOnTheUpperScreenAndLoadsBack() {
        val zelda = game("zelda", 0, "塞尔达传说")
        val activity = start(listOf(zelda))
        val dialog = activity.showGameNotes(activity.rootSlots[0])
        shadowOf(dialog).view.viewsOf<EditText>().single().setText("水之神殿：先拿钩锁")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()

        // The memo is checked in three places: the upper screen's active note, the repository
        // entry keyed by id and title, and a reopened dialog.
        assertEquals("水之神殿：先拿钩锁", activity.upperScreenView.activeNote?.textMemo)
        assertEquals("水之神殿：先拿钩锁", repo.loadGameNote("zelda", "塞尔达传说").textMemo)
        val reopened = activity.showGameNotes(activity.rootSlots[0])
        assertEquals("水之神殿：先拿钩锁", shadowOf(reopened).view.viewsOf<EditText>().single().text.toString())
    }

    @Test
    fun clearingASlotEmptiesItAndDropsItsFolderCopies() {
        // zelda is both at root index 4 and inside folder_9, while kirby is only in the folder.
        val activity = start(listOf(game("zelda", 4, "塞尔达传说")), listOf(game("zelda", 0, "塞尔达传说", folder = "folder_9"), game("kirby", 1, "卡比", folder = "folder_9")))
        activity.clearSlotAt(4)

        assertEquals(PlatformType.EMPTY, repo.loadRootSlots()[4].type)
        // Clearing drops the folder copy with the cleared id and keeps the other folder items.
        assertEquals(listOf("kirby"), repo.loadFolderItems().map { it.id })
    }

    @Test
    fun movingAnItemOutOfAFolderPutsItInTheFirstEmptySlot() {
        val activity = start(listOf(folder), listOf(game("kirby", 0, "卡比", folder = "folder_1"), game("mario", 1, "马里奥", folder = "folder_1")))
        // Index 0 holds the folder itself, so the first empty root slot is 1.
        activity.moveItemOutOfFolder(activity.folderItems[0], activity.rootSlots[0])

        val root = repo.loadRootSlots()
        assertEquals("kirby", root[1].id)
        // An item that leaves a folder has its parentFolderId reset to the empty string.
        assertEquals("", root[1].parentFolderId)
        assertEquals(listOf("mario"), repo.loadFolderItems().map { it.id })
    }

    @Test
    fun deletingAFolderAfterConfirmRemovesItAndItsDirectChildren() {
        val activity = start(
            listOf(folder, GridSlotItem("folder_2", 1, PlatformType.FOLDER, title = "其他")),
            listOf(game("kirby", 0, "卡比", folder = "folder_1"), game("mario", 0, "马里奥", folder = "folder_2"))
        )
        // Nothing is removed until the confirm button is pressed, as the check before the click
        // shows.
        val dialog = activity.confirmDeleteFolder(activity.rootSlots[0])
        assertEquals(listOf("kirby", "mario"), repo.loadFolderItems().map { it.id })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()

        assertEquals(PlatformType.EMPTY, repo.loadRootSlots()[0].type)
        assertEquals("folder_2", repo.loadRootSlots()[1].id)
        // Only folder_1's direct child kirby goes, while folder_2 and its item mario stay.
        assertEquals(listOf("mario"), repo.loadFolderItems().map { it.id })
    }

    @Test
    fun swappedSlotsKeepTheirNewOrderAfterAReload() {
        // This makes items A, B and C at indices 0, 1 and 2 inside folder_1.
        val inFolder = listOf("a", "b", "c").mapIndexed { i, id -> game(id, i, id.uppercase(), folder = "folder_1") }
        val activity = start(listOf(folder, game("zelda", 1, "塞尔达传说")), inFolder)
        // With a folder id the swap happens inside that folder. With null it swaps root slots,
        // here moving zelda from 1 to the empty slot 7.
        activity.swapSlots("folder_1", 0, 2)
        activity.swapSlots(null, 1, 7)

        // A second activity loads from storage, so the swaps must have been saved. The folder
        // comes back as c, b, a with the indices still 0, 1 and 2.
        val reloaded = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("c", "b", "a"), reloaded.folderItems.map { it.id })
        assertEquals(listOf(0, 1, 2), reloaded.folderItems.map { it.slotIndex })
        assertEquals("zelda", reloaded.rootSlots[7].id)
        assertEquals(PlatformType.EMPTY, reloaded.rootSlots[1].type)
    }

    @Test
    fun candidatesComeByPlatformThenTitleAndGoIntoAFolder() {
        val activity = start(listOf(game("ds", 1, "boku", "NDS"), game("z", 2, "Zelda"), game("a", 3, "animal"), GridSlotItem("folder_1", 4, PlatformType.FOLDER, title = "Fav")))
        // The 3DS games come before the NDS one, and animal sorts before Zelda, which holds only
        // if titles are compared ignoring case. The folder in slot 4 is not a candidate.
        assertEquals(listOf("a", "z", "ds"), activity.onGetAllCandidateGames().map { it.id })

        // The new folder's folderLetter is the first character of its name.
        activity.createFolderAt(0, "新文件夹")
        val created = activity.rootSlots[0]
        assertEquals(PlatformType.FOLDER, created.type)
        assertEquals("新", created.folderLetter)
        // Item 1 is z, which matches the candidate order checked above.
        shadowOf(activity.showAddGamesToFolder(created)).clickOnItem(1)

        val inFolder = repo.loadFolderItems().single()
        assertEquals("z", inFolder.id)
        assertEquals(created.id, inFolder.parentFolderId)
        // Adding a game to a folder moves it, so it no longer appears in any root slot.
        assertTrue(repo.loadRootSlots().none { it.id == "z" })
    }
}
