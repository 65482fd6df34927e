/*
 * Builds display metadata for DS and 3DS game files (title, description, publisher, product code,
 * icon path and colors) by reading fixed binary structures with random access. parseRomFile is the
 * only entry point. It derives a cache key, may seed the PNG icon cache from a cover image beside
 * the file, then dispatches by extension to a DS or 3DS parser. Each parser reads header text and
 * decodes an icon only when the cached PNG is missing. It then merges the header text with a
 * cleaned file name. Any read failure falls back to metadata built from the file name alone, so
 * callers always get a result.
 */
package com.quadatia.launcher3ds.parser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.abs

object RomHeaderParser {

    /**
     * The extension picks the parser, and unknown extensions get the 3DS wording in the fallback.
     */
    fun parseRomFile(context: Context, file: File): ParsedRomMetadata {
        val ext = file.extension.lowercase()
        val iconCacheDir = File(context.filesDir, "rom_icons")
        if (!iconCacheDir.exists()) iconCacheDir.mkdirs()

        // The key includes size and modification time, so an edited or replaced ROM gets a new
        // cache file name, while earlier PNGs stay in the directory.
        val hash = md5("${file.absolutePath}_${file.length()}_${file.lastModified()}")
        val cachedIconFile = File(iconCacheDir, "$hash.png")
        val sidecarCover = findSidecarCover(file)
        // A sidecar cover only seeds an empty cache. Once the PNG exists, the parsers below skip
        // icon decoding and take the dominant color from the cached PNG.
        if (sidecarCover != null && !cachedIconFile.exists()) {
            saveBitmap(sidecarCover, cachedIconFile)
        }

        return when (ext) {
            "nds" -> parseNdsRom(file, cachedIconFile)
            "3ds", "cci", "cxi", "cia", "app" -> parse3dsRom(file, cachedIconFile)
            else -> fallbackMetadata(file, cachedIconFile, is3ds = true)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  NDS
    // ═══════════════════════════════════════════════════════════════════════════

    private fun parseNdsRom(file: File, cachedIconFile: File): ParsedRomMetadata {
        return try {
            // use closes the file even when parsing throws, and the catch turns any I/O error,
            // such as a short read, into file-name metadata.
            RandomAccessFile(file, "r").use { raf ->
                parseNdsRomFile(raf, file, cachedIconFile)
            }
        } catch (e: Exception) {
            fallbackMetadata(file, cachedIconFile, is3ds = false)
        }
    }

    private fun parseNdsRomFile(raf: RandomAccessFile, file: File, cachedIconFile: File): ParsedRomMetadata {
        // The header read below needs all 512 bytes, so shorter files cannot be parsed.
        if (raf.length() < 512L) return fallbackMetadata(file, cachedIconFile, false)

        val header = ByteArray(512)
        raf.readFully(header)

        // Header fields are fixed-width ASCII, and trimAscii removes padding spaces and NUL bytes.
        val internalTitle = trimAscii(String(header, 0, 12, Charsets.US_ASCII))
        val gameCode      = trimAscii(String(header, 12, 4, Charsets.US_ASCII))
        val makerCode     = trimAscii(String(header, 16, 2, Charsets.US_ASCII))
        // Reads a little-endian 32-bit value and masks it to an unsigned Long, so a value with the
        // top bit set stays positive instead of turning negative.
        val bannerOffset  = ByteBuffer.wrap(header, 104, 4)
            .order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFF_FFFFL

        val defaultPublisher = mapMakerCode(makerCode)
        var dominantColor = Color.parseColor("#2B343D")
        var bannerText = ""

        // The banner is used only if it starts past the header and at least 2112 bytes of it fit
        // in the file. Otherwise the title, publisher and description come from the file name and
        // header.
        if (bannerOffset >= 0x200 && bannerOffset + 2112 <= raf.length()) {
            raf.seek(bannerOffset)
            val verBytes = ByteArray(2)
            raf.readFully(verBytes)
            // Combines two little-endian bytes, e.g. bytes 02 00 give version 2.
            val ver = (verBytes[0].toInt() and 0xFF) or ((verBytes[1].toInt() and 0xFF) shl 8)

            // The icon is 512 bytes of tile data followed by 32 bytes of palette, starting 32
            // bytes into the banner.
            if (!cachedIconFile.exists()) {
                raf.seek(bannerOffset + 32)
                val gfxData = ByteArray(512)
                val palData = ByteArray(32)
                raf.readFully(gfxData)
                raf.readFully(palData)
                val iconBmp = decodeNdsIcon(gfxData, palData)
                if (iconBmp != null) {
                    dominantColor = extractDominantColor(iconBmp, Color.parseColor("#2B3A4A"))
                    saveBitmap(iconBmp, cachedIconFile)
                }
            } else BitmapFactory.decodeFile(cachedIconFile.absolutePath)?.let { dominantColor = extractDominantColor(it, Color.parseColor("#2B3A4A")) }

            // Text blocks are 256 bytes each and are tried in list order, and the first non-blank
            // one wins. The first offset is added only for banner version 2 or higher, and only
            // when its whole block lies inside the file.
            val langOffsets = mutableListOf<Long>()
            if (ver >= 2 && bannerOffset + 2368 <= raf.length()) langOffsets.add(bannerOffset + 2112)
            langOffsets.add(bannerOffset + 832)
            langOffsets.add(bannerOffset + 576)

            for (pos in langOffsets) {
                raf.seek(pos)
                val bytes = ByteArray(256)
                raf.readFully(bytes)
                val text = decodeUtf16LeNullTerminated(bytes)
                if (text.isNotBlank()) {
                    bannerText = text
                    break
                }
            }
        }

        // For example, banner text "Foo\nBar\nPub" gives three lines, the title "Foo Bar", the
        // publisher "Pub" and the description "Foo".
        val lines = bannerText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val romFileNameTitle = cleanRomFileName(file.nameWithoutExtension)

        val finalTitle: String
        // A cleaned file name with Chinese characters wins over a banner without any.
        if (romFileNameTitle.containsChinese() && !bannerText.containsChinese()) {
            finalTitle = romFileNameTitle
        } else {
            finalTitle = when {
                lines.size >= 2 -> "${lines[0]} ${lines[1]}"
                lines.size == 1 -> lines[0]
                // With no banner lines and an empty cleaned name, the internal header title is
                // used, then the raw file name.
                romFileNameTitle.isEmpty() -> internalTitle.ifEmpty { file.nameWithoutExtension }
                else -> romFileNameTitle
            }
        }

        // Only banners with three or more lines provide a publisher; otherwise the maker code
        // lookup decides.
        val finalPublisher = if (lines.size >= 3) lines.last() else defaultPublisher
        // With fewer than two lines, or when the title equals the first line, the fixed label is
        // used.
        val finalDescription = if (lines.size >= 2 && finalTitle != lines[0]) lines[0] else "NINTENDO DS 卡带"
        val finalGameCode = if (gameCode.isNotEmpty()) "NTR-P-$gameCode" else "NTR-NDS"

        return ParsedRomMetadata(
            title = finalTitle,
            subtitle = finalDescription,
            publisher = finalPublisher,
            productCode = finalGameCode,
            iconCachePath = if (cachedIconFile.exists()) cachedIconFile.absolutePath else "",
            primaryColor = dominantColor,
            secondaryColor = Color.parseColor("#DCE2E8")
        )
    }

    /**
     * Decodes a 32×32 4-bit icon made of 4×4 tiles of 8×8 pixels, 32 bytes per tile. It then
     * scales the result to 96×96 without filtering, so pixels stay sharp.
     */
    private fun decodeNdsIcon(tileData: ByteArray, paletteData: ByteArray): Bitmap? {
        return try {
            val palette = IntArray(16)
            palette[0] = Color.TRANSPARENT
            for (i in 1 until 16) {
                // Palette entries are little-endian 16-bit values with 5 bits per channel. Each
                // channel is widened to 8 bits by repeating its top bits, e.g. 31 becomes 248 or 7
                // = 255.
                val color = (paletteData[i * 2].toInt() and 0xFF) or ((paletteData[i * 2 + 1].toInt() and 0xFF) shl 8)
                val r = color and 0x1F; val g = (color shr 5) and 0x1F; val b = (color shr 10) and 0x1F
                palette[i] = Color.argb(255, (r shl 3) or (r shr 2), (g shl 3) or (g shr 2), (b shl 3) or (b shr 2))
            }
            val pixels = IntArray(32 * 32)
            var tileIndex = 0
            for (tileY in 0 until 4) {
                for (tileX in 0 until 4) {
                    for (y in 0 until 8) {
                        for (x in 0 until 4) {
                            // Each byte holds two pixels: the low nibble is the left one and the
                            // high nibble the right one.
                            val index = tileData[tileIndex++].toInt() and 0xFF
                            val c1 = index and 0x0F; val c2 = (index shr 4) and 0x0F
                            // Index 0 is painted opaque white, so the transparent palette slot is
                            // never used and the icon background becomes white.
                            pixels[(tileY * 8 + y) * 32 + (tileX * 8 + x * 2)] = if (c1 == 0) Color.WHITE else palette[c1]
                            pixels[(tileY * 8 + y) * 32 + (tileX * 8 + x * 2 + 1)] = if (c2 == 0) Color.WHITE else palette[c2]
                        }
                    }
                }
            }
            val bmp32 = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888)
            // Out-of-range reads from short buffers are caught and yield null, leaving no icon.
            Bitmap.createScaledBitmap(bmp32, 96, 96, false)
        } catch (e: Exception) { null }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  3DS
    // ═══════════════════════════════════════════════════════════════════════════

    private fun parse3dsRom(file: File, cachedIconFile: File): ParsedRomMetadata {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                parse3dsRomFile(raf, file, cachedIconFile)
            }
        } catch (e: Exception) {
            fallbackMetadata(file, cachedIconFile, is3ds = true)
        }
    }

    /**
     * Takes the title, description and publisher from the first language record with a non-empty
     * name, then decodes the icon from the same block.
     */
    private fun parse3dsRomFile(raf: RandomAccessFile, file: File, cachedIconFile: File): ParsedRomMetadata {
        var cTitle = ""
        var cDesc = ""
        var cPublisher = "Nintendo 3DS"
        var dominantColor = Color.parseColor("#E60012")

        val smdhOffset = findSmdhOffset(raf)
        // The check covers the block through the end of the icon. The icon starts at 0x24C0 and is
        // 48×48×2 = 0x1200 bytes long, so it ends exactly at 0x36C0.
        if (smdhOffset >= 0 && smdhOffset + 0x36C0 <= raf.length()) {

            // 按语言顺序读取标题，取第一个非空项
            val langIndices = intArrayOf(6, 11, 1, 0, 2, 3, 4, 5)
            for (langIdx in langIndices) {
                // Each record is 512 bytes, placed 8 bytes past the block start: a 128-byte name,
                // a 256-byte description and a 128-byte publisher, read back to back.
                raf.seek(smdhOffset + 8L + langIdx * 512L)
                val nameBuf = ByteArray(128); val descBuf = ByteArray(256); val pubBuf = ByteArray(128)
                raf.readFully(nameBuf); raf.readFully(descBuf); raf.readFully(pubBuf)

                val n = decodeUtf16LeNullTerminated(nameBuf).trim()
                val d = decodeUtf16LeNullTerminated(descBuf).replace('\n', ' ').trim()
                val p = decodeUtf16LeNullTerminated(pubBuf).trim()

                // A record counts only when its name is non-empty. Its description then falls back
                // to the name, and an empty publisher keeps the default.
                if (n.isNotEmpty()) {
                    cTitle = n
                    cDesc = d.ifEmpty { n }
                    if (p.isNotEmpty()) cPublisher = p
                    break
                }
            }

            // 图标及主色缓存
            if (!cachedIconFile.exists()) {
                raf.seek(smdhOffset + 0x24C0)
                val iconBuf = ByteArray(48 * 48 * 2)
                raf.readFully(iconBuf)
                val iconBmp = decode3dsSmdhIcon48(iconBuf)
                if (iconBmp != null) {
                    dominantColor = extractDominantColor(iconBmp, Color.parseColor("#00A8E8"))
                    saveBitmap(iconBmp, cachedIconFile)
                }
            } else BitmapFactory.decodeFile(cachedIconFile.absolutePath)?.let { dominantColor = extractDominantColor(it, Color.parseColor("#00A8E8")) }
        }

        // The product code is read whether or not the block was found.
        val finalGameCode = extract3dsProductCode(raf)
        // 若文件名含中文而 SMDH 标题不含中文，则保留文件名作为标题
        val romName = cleanRomFileName(file.nameWithoutExtension)
        // Otherwise the header title is preferred, then the cleaned name, then the raw file name.
        val finalTitle = when {
            !romName.containsChinese() || cTitle.containsChinese() ->
                if (cTitle.isNotEmpty()) cTitle else romName.ifEmpty { file.nameWithoutExtension }
            else -> romName
        }
        // The description avoids repeating the title. For example, if the title comes from the
        // file name and the header name is "Foo" with an empty description, the description
        // becomes "Foo".
        val finalDescription = when {
            cDesc.isNotEmpty() && cDesc != finalTitle -> cDesc
            cTitle.isNotEmpty() && cTitle != finalTitle -> cTitle
            else -> "NINTENDO 3DS 软件"
        }

        return ParsedRomMetadata(
            title = finalTitle,
            subtitle = finalDescription,
            publisher = cPublisher,
            productCode = finalGameCode,
            iconCachePath = if (cachedIconFile.exists()) cachedIconFile.absolutePath else "",
            primaryColor = dominantColor,
            secondaryColor = Color.parseColor("#FFFFFF")
        )
    }

    // 先检查文件末尾，未找到再顺序扫描文件开头
    private fun findSmdhOffset(raf: RandomAccessFile): Long {
        // Returns the absolute offset of the block, or -1 when the file is too short or no magic
        // is found.
        val fileLen = raf.length()
        if (fileLen < 0x36C0) return -1L

        // 1. 优先检查文件末尾
        if (fileLen > 16384) {
            // For files over 16 KiB, the last 64 KiB at most are searched. A 20000-byte file is
            // read whole from offset 0, so on a miss the head scan below repeats the same bytes.
            val tailSize = minOf(fileLen, 64 * 1024L).toInt()
            val tailOffset = fileLen - tailSize
            val tailBuf = ByteArray(tailSize)
            raf.seek(tailOffset)
            raf.readFully(tailBuf)
            val idx = indexOfSmdhMagic(tailBuf)
            if (idx >= 0) return tailOffset + idx
        }

        // 2. 末尾找不到时顺序扫描文件开头，限制扫描前 2MB
        val fullBuf = ByteArray(minOf(fileLen, 2 * 1024 * 1024L).toInt())
        raf.seek(0L)
        raf.readFully(fullBuf)
        val idx = indexOfSmdhMagic(fullBuf)
        if (idx >= 0) return idx.toLong()

        return -1L
    }

    private fun indexOfSmdhMagic(buf: ByteArray): Int {
        // Only positions that leave room for the full 0x36C0-byte block inside the buffer are
        // tested, and only every fourth index counted from the buffer start.
        val limit = buf.size - 0x36C0
        if (limit < 0) return -1
        var i = 0
        while (i <= limit) {
            if (buf[i] == 0x53.toByte() && buf[i+1] == 0x4D.toByte() && buf[i+2] == 0x44.toByte() && buf[i+3] == 0x48.toByte()) return i
            i += 4
        }
        return -1
    }

    /**
     * The 48×48 icon holds 6×6 tiles of 8×8 pixels, two bytes per pixel, with each tile's 64
     * pixels in Morton order. The result is scaled to 96×96 with filtering.
     */
    private fun decode3dsSmdhIcon48(iconBytes: ByteArray): Bitmap? {
        return try {
            val pixels = IntArray(48 * 48)
            var idx = 0
            for (ty in 0 until 6) {
                for (tx in 0 until 6) {
                    for (pi in 0 until 64) {
                        // compact1By1 gathers the even bits of the pixel index for x and the odd
                        // bits for y, e.g. index 6 (binary 110) maps to x = 2, y = 1.
                        val x = compact1By1(pi); val y = compact1By1(pi shr 1)
                        val pix = (iconBytes[idx].toInt() and 0xFF) or ((iconBytes[idx+1].toInt() and 0xFF) shl 8)
                        idx += 2
                        // Pixels are little-endian RGB565. Red and blue widen as in the DS
                        // palette, while green's 6 bits shift left 2 and repeat their top 2 bits,
                        // so 63 becomes 252 or 3 = 255.
                        val r = (pix shr 11) and 0x1F; val g = (pix shr 5) and 0x3F; val b = pix and 0x1F
                        pixels[(ty * 8 + y) * 48 + (tx * 8 + x)] = Color.argb(255, (r shl 3) or (r shr 2), (g shl 2) or (g shr 4), (b shl 3) or (b shr 2))
                    }
                }
            }
            val bmp32 = Bitmap.createBitmap(pixels, 48, 48, Bitmap.Config.ARGB_8888)
            Bitmap.createScaledBitmap(bmp32, 96, 96, true)
        } catch (e: Exception) { null }
    }

    // 读取 0x4150 处的产品编号，前缀无效时返回默认值
    private fun extract3dsProductCode(raf: RandomAccessFile): String {
        return try {
            // The file must reach 0x4200 bytes before the 16 bytes at 0x4150 are read. Text
            // without one of the three prefixes is replaced by the default code.
            if (raf.length() >= 0x4200) {
                raf.seek(0x4150L)
                val codeBuf = ByteArray(16)
                raf.readFully(codeBuf)
                val realCode = trimAscii(String(codeBuf, Charsets.US_ASCII))
                if (realCode.startsWith("CTR-") || realCode.startsWith("KTR-") || realCode.startsWith("NTR-")) return realCode
            }
            "CTR-P-3DS0"
        } catch (e: Exception) { "CTR-P-3DS0" }
    }

    private fun fallbackMetadata(file: File, cachedIconFile: File, is3ds: Boolean): ParsedRomMetadata {
        // Uses only the cleaned file name, but still links an icon cached earlier, e.g. one seeded
        // from a sidecar cover.
        val cleaned = cleanRomFileName(file.nameWithoutExtension)
        // 按文件名哈希选取颜色
        val palette = intArrayOf(
            Color.parseColor("#E60012"), Color.parseColor("#00A8E8"), Color.parseColor("#2EC4B6"),
            Color.parseColor("#FF9F1C"), Color.parseColor("#7B2CBF"), Color.parseColor("#18B858")
        )
        // The same cleaned name always maps to the same one of the six colors.
        val hashColor = palette[abs(cleaned.hashCode()) % palette.size]
        return ParsedRomMetadata(
            title = cleaned.ifEmpty { file.nameWithoutExtension },
            subtitle = if (is3ds) "NINTENDO 3DS 卡带" else "NINTENDO DS 卡带",
            publisher = "Nintendo",
            productCode = if (is3ds) "CTR-P-GAME" else "NTR-P-GAME",
            iconCachePath = if (cachedIconFile.exists()) cachedIconFile.absolutePath else "",
            primaryColor = hashColor,
            secondaryColor = Color.WHITE
        )
    }

    /**
     * Searches the ROM's folder, then the covers and icons subfolders, trying extensions in list
     * order. The first file over 64 bytes that decodes is scaled to 96×96 without keeping its
     * aspect ratio.
     */
    private fun findSidecarCover(romFile: File): Bitmap? {
        val parent = romFile.parentFile ?: return null
        val base = romFile.nameWithoutExtension
        val exts = listOf("png", "jpg", "jpeg", "webp")
        // 优先级：同目录 → covers/ 子目录 → icons/ 子目录
        val searchDirs = listOf(parent, File(parent, "covers"), File(parent, "icons"))
        for (dir in searchDirs) {
            if (!dir.exists()) continue
            for (ext in exts) {
                val f = File(dir, "$base.$ext")
                if (f.exists() && f.length() > 64) {
                    BitmapFactory.decodeFile(f.absolutePath)?.let { original ->
                        return Bitmap.createScaledBitmap(original, 96, 96, true)
                    }
                }
            }
        }
        return null
    }

    private fun saveBitmap(bmp: Bitmap, dest: File) {
        // Write failures are swallowed, so the caller sees no cached file and reports an empty
        // icon path.
        try { FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } } catch (e: Exception) {}
    }

    /**
     * Averages a grid of sampled pixels, skipping mostly transparent ones, and returns fallback
     * when none qualify.
     */
    private fun extractDominantColor(bmp: Bitmap, fallback: Int): Int {
        var color = fallback
        try {
            var r = 0L; var g = 0L; var b = 0L; var count = 0L
            // For the 96×96 icons here the step is 12, which samples an 8×8 grid of 64 pixels.
            val step = maxOf(1, bmp.width / 8)
            for (y in 0 until bmp.height step step) {
                for (x in 0 until bmp.width step step) {
                    val c = bmp.getPixel(x, y)
                    if (Color.alpha(c) > 200) {
                        val sum = Color.red(c) + Color.green(c) + Color.blue(c)
                        // Channel sums outside 60..700 are skipped, so the white NDS background
                        // (sum 765) never affects the color.
                        if (sum in 60..700) { r += Color.red(c); g += Color.green(c); b += Color.blue(c); count++ }
                    }
                }
            }
            if (count > 0) color = Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
        } catch (e: Exception) {}
        return color
    }

    private fun decodeUtf16LeNullTerminated(bytes: ByteArray): String {
        var end = 0
        // Advances in two-byte steps until a 00 00 code unit at an even offset or the end of the
        // buffer, ignoring an odd trailing byte.
        while (end + 1 < bytes.size && !(bytes[end].toInt() == 0 && bytes[end + 1].toInt() == 0)) end += 2
        return if (end == 0) "" else String(bytes, 0, end, Charsets.UTF_16LE)
    }

    /**
     * Strips leading and trailing characters at or below space, which includes NUL. An all-blank
     * input gives an empty string because st moves past en.
     */
    private fun trimAscii(s: CharSequence): String {
        var st = 0; var en = s.length - 1; var startFound = false
        while (st <= en) {
            if (!startFound) { if (s[st] > ' ' && s[st].code != 0) startFound = true else st++ }
            else { if (s[en] > ' ' && s[en].code != 0) break else en-- }
        }
        return s.subSequence(st, en + 1).toString()
    }



    /**
     * 从 ROM 文件名生成备选显示名称。
     * @param raw ROM 文件名（不含扩展名）
     */
    private fun cleanRomFileName(raw: String): String {
        var name = raw
        // Removes bracketed and parenthesized tags, then a leading number of up to four digits
        // with its separator, e.g. "0123 - Foo_Bar (E) [b]" becomes "Foo Bar".
        name = name.replace(Regex("\\[[^\\]]*\\]"), "")
        name = name.replace(Regex("\\([^\\)]*\\)"), "")
        name = name.replace(Regex("^[0-9]{1,4}\\s*[-_.]\\s*"), "")
        name = name.replace("_", " ")
        return name.trim()
    }

    /**
     * Counts only characters in the CJK Unified Ideographs range, so kana, Hangul and full-width
     * punctuation do not count.
     */
    private fun String.containsChinese(): Boolean = any { it in '\u4E00'..'\u9FFF' }
    /**
     * Maker codes match case-insensitively, and unknown codes map to Nintendo.
     */
    private fun mapMakerCode(code: String) = when (code.uppercase()) {
        "A4" -> "Konami"; "GD" -> "Square Enix"; "8P" -> "SEGA"; "01" -> "Nintendo"; 
        "EB" -> "Atlus"; "E9" -> "Level-5"; "08" -> "Capcom"; "AF" -> "Bandai Namco"; 
        else -> "Nintendo"
    }
    /**
     * The hex digest becomes the cache file name, and if MD5 is unavailable the string hash is
     * used instead.
     */
    private fun md5(input: String) = try {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        digest.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { input.hashCode().toString() }
    /**
     * Keeps bits 0, 2, 4 and so on of x and packs them together, e.g. 5 (binary 101) becomes 3.
     */
    private fun compact1By1(x: Int): Int { var v = x and 0x55555555; v = (v or (v shr 1)) and 0x33333333; v = (v or (v shr 2)) and 0x0F0F0F0F; v = (v or (v shr 4)) and 0x00FF00FF; v = (v or (v shr 8)) and 0x0000FFFF; return v }
}
