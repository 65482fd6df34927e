/*
 * Drives RomHeaderParser.parseRomFile with hand-built images: a DS header with banner, a 3DS SMDH
 * block, a ROM with a same-named cover beside it, and files too short or missing to parse. Buffers
 * are little-endian. Each field sits at the offset the assertions show the parser reads, and
 * everything else stays zero. Each icon test parses twice to show a second parse gives the same
 * primary color.
 */
package com.quadatia.launcher3ds.parser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RomHeaderParserTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes the encoded text at an absolute offset. Zero bytes left after it end the string.
     */
    private fun ByteBuffer.text(at: Int, value: String, charset: java.nio.charset.Charset) {
        position(at)
        put(value.toByteArray(charset))
    }

    @Test
    fun dsHeaderAndBannerGiveTitlePublisherCodeAndIcon() {
        // A 0x200-byte header followed by a 2112-byte banner. The int at 104 holds the banner's
        // position, 0x200.
        val bytes = ByteBuffer.allocate(0x200 + 2112).order(ByteOrder.LITTLE_ENDIAN)
        bytes.text(0, "ZELDA TEST", Charsets.US_ASCII)
        bytes.text(12, "AZEJ01", Charsets.US_ASCII)
        bytes.putInt(104, 0x200)
        bytes.putShort(0x200, 1)
        // Every byte 0x11 puts index 1 in both nibbles, so the whole icon uses palette entry 1.
        // That entry, at banner offset 544 + 2, is 0x001F, which gives the asserted pure red.
        for (i in 0 until 512) bytes.put(0x200 + 32 + i, 0x11)
        bytes.putShort(0x200 + 544 + 2, 0x001F)
        // Of the three UTF-16 lines, the title joins the first two with a space, the subtitle is
        // the first and the publisher is the last.
        bytes.text(0x200 + 576, "Zelda Spirit\nTracks\nNintendo", Charsets.UTF_16LE)
        val rom = File(tmp.root, "Zelda ST.nds").apply { writeBytes(bytes.array()) }

        val meta = RomHeaderParser.parseRomFile(app, rom)

        assertEquals("Zelda Spirit Tracks", meta.title)
        assertEquals("Zelda Spirit", meta.subtitle)
        assertEquals("Nintendo", meta.publisher)
        // The product code is NTR-P- plus the first four characters of the game code written at
        // offset 12.
        assertEquals("NTR-P-AZEJ", meta.productCode)
        assertTrue(File(meta.iconCachePath).length() > 0)
        assertEquals(Color.rgb(255, 0, 0), meta.primaryColor)
        assertEquals(meta.primaryColor, RomHeaderParser.parseRomFile(app, rom).primaryColor)
    }

    @Test
    fun threeDsSmdhGivesTitleDescriptionPublisherCodeAndIcon() {
        val bytes = ByteBuffer.allocate(0x4200).order(ByteOrder.LITTLE_ENDIAN)
        bytes.text(0, "SMDH", Charsets.US_ASCII)
        // The title goes into the second 512-byte slot after the 8-byte header. Within that slot
        // the long text sits at +128 and the publisher at +384.
        bytes.text(8 + 512, "Mario Kart 7", Charsets.UTF_16LE)
        bytes.text(8 + 512 + 128, "Race with friends", Charsets.UTF_16LE)
        bytes.text(8 + 512 + 384, "Nintendo", Charsets.UTF_16LE)
        // All 48 × 48 RGB565 pixels at 0x24C0 are 0x07E0, so the primary color is pure green.
        for (i in 0 until 48 * 48) bytes.putShort(0x24C0 + i * 2, 0x07E0)
        // The ASCII product code is placed at 0x4150, where the expected value shows the parser
        // reads it.
        bytes.text(0x4150, "CTR-P-AMKJ", Charsets.US_ASCII)
        val rom = File(tmp.root, "MK7.3ds").apply { writeBytes(bytes.array()) }

        val meta = RomHeaderParser.parseRomFile(app, rom)

        assertEquals("Mario Kart 7", meta.title)
        assertEquals("Race with friends", meta.subtitle)
        assertEquals("Nintendo", meta.publisher)
        assertEquals("CTR-P-AMKJ", meta.productCode)
        assertTrue(File(meta.iconCachePath).length() > 0)
        assertEquals(Color.rgb(0, 255, 0), meta.primaryColor)
        assertEquals(meta.primaryColor, RomHeaderParser.parseRomFile(app, rom).primaryColor)
    }

    @Test
    fun aCoverBesideTheRomBecomesItsIcon() {
        // 100 zero bytes hold no header, so the PNG with the same base name supplies the icon,
        // scaled from 40 to 96 pixels wide.
        val rom = File(tmp.root, "Star Quest.3ds").apply { writeBytes(ByteArray(100)) }
        val cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 40) cover.setPixel(x, y, Color.rgb(x * 6, y * 6, 90))
        File(tmp.root, "Star Quest.png").outputStream().use { cover.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val icon = BitmapFactory.decodeFile(RomHeaderParser.parseRomFile(app, rom).iconCachePath)

        assertEquals(96, icon.width)
    }

    @Test
    fun shortOrUnreadableFilesFallBackToTheCleanedName() {
        // The cleaned name drops the leading number and dash, the bracketed and parenthesized
        // tags, and the underscores, leaving Broken Game. The subtitle and the GAME product code
        // are DS fallbacks, and no icon is cached.
        val short = File(tmp.root, "0012 - Broken_Game (E) [b].nds").apply { writeBytes(ByteArray(100)) }
        val meta = RomHeaderParser.parseRomFile(app, short)
        assertEquals("Broken Game", meta.title)
        assertEquals("NINTENDO DS 卡带", meta.subtitle)
        assertEquals("NTR-P-GAME", meta.productCode)
        assertEquals("", meta.iconCachePath)

        // A file that does not exist still gets a cleaned title and the 3DS fallback code.
        val missing = RomHeaderParser.parseRomFile(app, File(tmp.root, "Lost Game.3ds"))
        assertEquals("Lost Game", missing.title)
        assertEquals("CTR-P-GAME", missing.productCode)
    }
}
