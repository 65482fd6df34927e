/*
 * Exercises the game companion in two parts: DeepSeekClient.askDeepSeek against a local stub
 * chat-completions server, and CompanionProfileRepository's per-game profiles, platform defaults
 * and templates stored under external storage. Each chat test takes the AI settings from a
 * repository profile, points them at the stub and collects the callbacks in a Recorder. The
 * Recorder drains the main looper until a final callback arrives. Repository tests lay out files
 * in a temporary folder and then read back through a new repository, so they show what was
 * persisted.
 */
package com.quadatia.launcher3ds.companion

import android.graphics.Bitmap
import android.os.Environment
import com.google.gson.Gson
import com.quadatia.launcher3ds.companion.ai.DeepSeekClient
import com.quadatia.launcher3ds.companion.model.CompanionProfile
import com.quadatia.launcher3ds.companion.model.CompanionTab
import com.quadatia.launcher3ds.companion.repository.CompanionProfileRepository
import com.quadatia.launcher3ds.idleMain
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformType
import com.quadatia.launcher3ds.stubs.ChatCompletionsStubServer
import com.quadatia.launcher3ds.write
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CompanionTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Started while the instance is built. JUnit makes one instance per test, so each test gets
     * its own stub, which stopServer stops afterwards. The stub takes sk-test, and a request with
     * sk-wrong gets the 401 checked below.
     */
    private val server = ChatCompletionsStubServer("sk-test").start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val companionDir get() = File(Environment.getExternalStorageDirectory(), "Launcher3DS/companion")

    @After
    fun stopServer() = server.stop()

    /**
     * Records every callback in arrival order, so the joined chunks can be compared with the full
     * text passed to onComplete.
     */
    private class Recorder : DeepSeekClient.ChatCallback {
        val chunks = mutableListOf<String>()
        var complete: String? = null
        var error: String? = null
        override fun onChunk(chunkText: String) { chunks += chunkText }
        override fun onComplete(fullText: String) { complete = fullText }
        override fun onError(errorMsg: String) { error = errorMsg }

        // Polls rather than blocks. idleMain runs whatever was posted to the main looper, so
        // callbacks delivered there arrive during the loop. After 10 seconds it returns anyway,
        // leaving complete and error null if nothing came.
        fun await(): Recorder {
            val deadline = System.currentTimeMillis() + 10_000
            while (complete == null && error == null && System.currentTimeMillis() < deadline) {
                idleMain()
                Thread.sleep(10)
            }
            return this
        }
    }

    private fun slot(title: String, rom: String = "", platform: String = "3DS") =
        GridSlotItem(title, 0, PlatformType.N3DS, platformId = platform, title = title, romPath = rom)

    /**
     * Borrows the aiChat settings of a default profile and overrides the key and base URL, so
     * requests go to the stub or to the address given.
     */
    private fun chatProfile(key: String, baseUrl: String = server.baseUrl) =
        CompanionProfileRepository(app).getProfileForGame(slot("塞尔达传说")).aiChat.apply {
            apiKey = key
            this.baseUrl = baseUrl
        }

    @Test
    fun askingStreamsTheReplyInChunks() {
        // Two history messages plus the question make three, yet the reply reports message 4. So
        // one more message than history plus question reaches the server. With empty history the
        // same rule gives the 2 expected in the next test.
        val history = listOf(DeepSeekClient.ChatMessage("user", "你好"), DeepSeekClient.ChatMessage("assistant", "你好！"))
        val result = Recorder()
        DeepSeekClient.askDeepSeek(chatProfile("sk-test"), history, "水之神殿怎么过？", null, result)

        result.await()
        assertEquals("[deepseek-chat] 第 4 条消息，0 张图片：水之神殿怎么过？", result.complete)
        // More than one chunk shows the reply is streamed, and the chunks joined in order must
        // equal the completed text exactly.
        assertTrue(result.chunks.size > 1)
        assertEquals(result.complete, result.chunks.joinToString(""))
    }

    @Test
    fun aScreencapIsSentAsAnImagePart() {
        val result = Recorder()
        // The bitmap counts as one image in the expected reply, and the question gains an extra
        // line noting the attached screen.
        val screencap = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888)
        DeepSeekClient.askDeepSeek(chatProfile("sk-test"), emptyList(), "这是哪里？", screencap, result)

        assertEquals("[deepseek-chat] 第 2 条消息，1 张图片：这是哪里？\n[附带主屏正在运行的游戏画面]", result.await().complete)
    }

    @Test
    fun blankKeysAndHttpErrorsReachOnError() {
        // The socket is closed as soon as the port is read, so nothing listens there. The
        // blank-key message still arrives as the error.
        val closedPort = ServerSocket(0).use { it.localPort }
        val blank = Recorder()
        DeepSeekClient.askDeepSeek(chatProfile("  ", "http://localhost:$closedPort"), emptyList(), "hi", null, blank)
        assertTrue(blank.await().error!!.startsWith("未配置 DeepSeek API Key"))

        val wrongKey = Recorder()
        DeepSeekClient.askDeepSeek(chatProfile("sk-wrong"), emptyList(), "hi", null, wrongKey)
        assertEquals("DeepSeek 请求失败 (401): {\"error\":{\"message\":\"Authentication Fails, Your api key is invalid\"}}", wrongKey.await().error)
    }

    @Test
    fun aNewGameGetsASavedDefaultProfileWithItsAssets() {
        val roms = tmp.newFolder("roms")
        val rom = roms.write("Street Fighter IV.zip")
        val map = roms.write("sf_map.png")
        roms.write("Street Fighter IV.txt", "必杀技表".toByteArray())
        val box = tmp.root.write("box.png")
        // The ROM, a same-named txt file and an extra image share one folder. The box art sits
        // elsewhere.
        val fighter = slot("Street Fighter IV", rom.absolutePath).apply { boxArtPath = box.absolutePath }
        val repo = CompanionProfileRepository(app)

        val profile = repo.getProfileForGame(fighter)
        assertEquals(CompanionTab.SF4_BUTTONS, profile.defaultTab)
        assertEquals("波动拳 ⚡", profile.sf4Buttons[0].title)
        // The box art becomes the first gallery image, the other image in the ROM folder becomes a
        // guide image, and the txt named like the ROM becomes the guide text.
        assertEquals(box.absolutePath, profile.gallery.customImagePaths[0])
        assertEquals(listOf(map.absolutePath), profile.guide.customImagePaths)
        assertEquals("必杀技表", profile.guide.guideText)
        // The saved file name comes from the title in lower case with spaces turned to
        // underscores.
        assertTrue(File(companionDir, "game_profiles/street_fighter_iv.json").exists())
        assertEquals(CompanionTab.TOUCHPAD, repo.getProfileForGame(slot("红警 2")).defaultTab)

        profile.name = "我的街霸面板"
        repo.saveGameProfile(profile)
        val loaded = CompanionProfileRepository(app).getProfileForGame(fighter)
        assertEquals("我的街霸面板", loaded.name)
        // Still one gallery image after saving and reloading, so loading a saved profile does not
        // add the box art a second time.
        assertEquals(1, loaded.gallery.customImagePaths.size)
    }

    @Test
    fun aPlatformDefaultIsInheritedWithoutBeingSaved() {
        CompanionProfileRepository(app)
        // Serialized with Gson, with a blank title and ROM path, and stored where the repository
        // looks for a GBA default.
        val platformDefault = CompanionProfile.createDefault("", "GBA", "").apply { defaultTab = CompanionTab.GUIDE }
        File(companionDir, "platform_defaults").mkdirs()
        File(companionDir, "platform_defaults/gba.json").writeText(Gson().toJson(platformDefault))

        val profile = CompanionProfileRepository(app).getProfileForGame(slot("黄金太阳", platform = "GBA"))
        assertEquals(CompanionTab.GUIDE, profile.defaultTab)
        assertEquals("黄金太阳", profile.gameTitle)
        assertEquals("GBA", profile.platform)
        // The game inherits the default's tab and gets its own title and platform filled in, but
        // no per-game file is written.
        assertFalse(File(companionDir, "game_profiles/黄金太阳.json").exists())
    }

    @Test
    fun templatesAreSavedListedAppliedAndDeleted() {
        val repo = CompanionProfileRepository(app)
        // Three built-in templates exist before any is saved.
        assertEquals(
            setOf("卡普空 6 键格斗神器", "JRPG 高速练级与存读档", "RTS / PC 高精触控板"),
            repo.listAllTemplates().map { it.name }.toSet()
        )
        val jrpg = repo.listAllTemplates().first { it.name.startsWith("JRPG") }
        assertEquals(listOf("SAVE_STATE", "LOAD_STATE", "FAST_FORWARD", "TURBO"), jrpg.sf4Buttons.map { it.actionType })
        assertTrue(jrpg.sf4Buttons[3].isTurbo)

        val source = repo.getProfileForGame(slot("拳皇 97"))
        val template = repo.saveAsTemplate(source, "My Pad")
        // The id is template_ followed by the name in lower case with spaces as underscores.
        assertEquals("template_my_pad", template.id)
        assertEquals(4, repo.listAllTemplates().size)

        val applied = repo.applyTemplateToGame(template.id, slot("侍魂"))
        assertEquals(source.sf4Buttons, applied.sf4Buttons)
        assertEquals("侍魂", applied.gameTitle)
        // Applying copies the buttons, takes the target's title and clears the template flag. The
        // result is also saved for that game.
        assertFalse(applied.isTemplate)
        assertEquals(source.sf4Buttons, CompanionProfileRepository(app).getProfileForGame(slot("侍魂")).sf4Buttons)

        assertTrue(repo.deleteTemplate(template.id))
        // A second delete of the same id reports false.
        assertFalse(repo.deleteTemplate(template.id))
        assertEquals(3, repo.listAllTemplates().size)
    }
}
