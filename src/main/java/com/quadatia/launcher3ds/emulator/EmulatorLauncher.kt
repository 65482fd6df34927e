package com.quadatia.launcher3ds.emulator

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.quadatia.launcher3ds.model.GridSlotItem
import com.quadatia.launcher3ds.model.PlatformCatalog
import com.quadatia.launcher3ds.model.PlatformType
import android.content.pm.PackageManager
import java.io.File
import java.util.zip.ZipFile

/**
 * Holds no mutable state; the candidate lists are read-only and read by getAvailableEmulators and
 * findInstalledEmulatorForPlatform. In findInstalledEmulatorForPlatform only their package names
 * and their order matter.
 */
object EmulatorLauncher {

    /** 3DS 模拟器候选列表 */
    val KNOWN_3DS_EMULATORS = listOf(
        EmulatorCandidate("Citra MMJ (推荐掌机版)", "org.citra.emu", PlatformType.N3DS, "org.citra.emu.ui.EmulationActivity"),
        EmulatorCandidate("Citra 官方正式版", "org.citra.citra_emu", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Citra Canary (实验版)", "org.citra.citra_emu.canary", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Citra MMJ 安兔兔极速版", "org.citra.emu.antutu", PlatformType.N3DS, "org.citra.emu.ui.EmulationActivity"),
        EmulatorCandidate("Citra 官方安兔兔版", "org.citra.citra_emu.antutu", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Lime3DS (分支版)", "io.github.lime3ds.android", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Azahar 3DS", "org.azahar_emu.azahar", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Mandarine 3DS", "io.github.mandarine3ds.mandarine", PlatformType.N3DS, "org.citra.citra_emu.activities.EmulationActivity"),
        EmulatorCandidate("Citra 社区通用版", "com.citra.emu", PlatformType.N3DS, "org.citra.emu.ui.EmulationActivity"),
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch", "com.retroarch", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture")
    )

    /** NDS 模拟器候选列表 */
    val KNOWN_NDS_EMULATORS = listOf(
        EmulatorCandidate("DraStic (激烈NDS)", "com.dsemu.drastic", PlatformType.NDS, "com.dsemu.drastic.DraSticActivity"),
        EmulatorCandidate("DraStic 官方版", "com.drastic.emulator", PlatformType.NDS, "com.dsemu.drastic.DraSticActivity"),
        EmulatorCandidate("DraStic VR/修改版", "com.dsemu.drasticvr", PlatformType.NDS, "com.dsemu.drastic.DraSticActivity"),
        EmulatorCandidate("melonDS", "me.magnum.melonds", PlatformType.NDS, "me.magnum.melonds.ui.emulator.EmulatorActivity"),
        EmulatorCandidate("melonDS Nightly", "me.magnum.melonds.nightly", PlatformType.NDS, "me.magnum.melonds.ui.emulator.EmulatorActivity"),
        EmulatorCandidate("Lemuroid", "com.swordfish.lemuroid", PlatformType.NDS, ""),
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.NDS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch", "com.retroarch", PlatformType.NDS, "com.retroarch.browser.retroactivity.RetroActivityFuture")
    )

    /**
     * Order is significant: findInstalledEmulatorForPlatform("GBA") returns the first installed
     * package in this list. For example, with only com.fastemulator.gbafree and com.retroarch
     * installed, it returns com.retroarch because that entry comes earlier.
     */
    val KNOWN_GBA_EMULATORS = listOf(
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch (32位)", "com.retroarch", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch (RA32)", "com.retroarch.ra32", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("My Boy! (GBA)", "com.fastemulator.gba", PlatformType.N3DS, "com.fastemulator.gba.EmulatorActivity"),
        EmulatorCandidate("My Boy! 免费版", "com.fastemulator.gbafree", PlatformType.N3DS, "com.fastemulator.gba.EmulatorActivity"),
        EmulatorCandidate("Pizza Boy GBA", "it.dbassacc.pizzaemugba", PlatformType.N3DS, "it.dbassacc.pizzaemugba.MainActivity"),
        EmulatorCandidate("Pizza Boy GBA Pro", "it.dbassacc.pizzaemugbapro", PlatformType.N3DS, "it.dbassacc.pizzaemugbapro.MainActivity"),
        EmulatorCandidate("Lemuroid", "com.swordfish.lemuroid", PlatformType.N3DS, ""),
        EmulatorCandidate("Nostalgia.GBA", "com.nostalgiaemulators.nostalgiagba", PlatformType.N3DS, "")
    )
 
    /**
     * Only the package names of this list are read, through the "PSP" branch of
     * findInstalledEmulatorForPlatform. The first installed entry wins.
     */
    val KNOWN_PSP_EMULATORS = listOf(
        EmulatorCandidate("PPSSPP (PSP)", "org.ppsspp.ppsspp", PlatformType.N3DS, "org.ppsspp.ppsspp.PpssppActivity"),
        EmulatorCandidate("PPSSPP 黄金版 (Gold)", "org.ppsspp.ppssppgold", PlatformType.N3DS, "org.ppsspp.ppsspp.PpssppActivity"),
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch", "com.retroarch", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture")
    )

    /**
     * Read only through the "PS2" branch of findInstalledEmulatorForPlatform, which tries these
     * three packages in order.
     */
    val KNOWN_PS2_EMULATORS = listOf(
        EmulatorCandidate("AetherSX2 (PS2)", "xyz.aethersx2.android", PlatformType.N3DS, "xyz.aethersx2.android.EmulationActivity"),
        EmulatorCandidate("NetherSX2 (优化版)", "xyz.nethersx2.android", PlatformType.N3DS, "xyz.nethersx2.android.EmulationActivity"),
        EmulatorCandidate("AetherSX2 Alpha", "xyz.aethersx2.android.alpha", PlatformType.N3DS, "xyz.aethersx2.android.alpha.EmulationActivity")
    )

    /** PlayStation 1 / PSX */
    val KNOWN_PS1_EMULATORS = listOf(
        EmulatorCandidate("DuckStation (PS1)", "com.github.stenzek.duckstation", PlatformType.N3DS, "com.github.stenzek.duckstation.EmulationActivity"),
        EmulatorCandidate("ePSXe", "com.epsxe.ePSXe", PlatformType.N3DS, "com.epsxe.ePSXe.ePSXe"),
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture"),
        EmulatorCandidate("RetroArch", "com.retroarch", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture")
    )

    /** Nintendo 64 */
    val KNOWN_N64_EMULATORS = listOf(
        EmulatorCandidate("Mupen64Plus FZ", "org.mupen64plusae.v3.fzurita", PlatformType.N3DS, "paulscode.android.mupen64plusae.SplashActivity"),
        EmulatorCandidate("Mupen64Plus FZ Pro", "org.mupen64plusae.v3.fzurita.pro", PlatformType.N3DS, "paulscode.android.mupen64plusae.SplashActivity"),
        EmulatorCandidate("RetroArch (64位)", "com.retroarch.aarch64", PlatformType.N3DS, "com.retroarch.browser.retroactivity.RetroActivityFuture")
    )
 
    /** GameCube / Wii */
    val KNOWN_DOLPHIN_EMULATORS = listOf(
        EmulatorCandidate("Dolphin (NGC/Wii)", "org.dolphinemu.dolphinemu", PlatformType.N3DS, "org.dolphinemu.dolphinemu.ui.main.MainActivity"),
        EmulatorCandidate("Dolphin MMJR", "org.dolphinemu.mmjr", PlatformType.N3DS, "org.dolphinemu.mmjr.ui.main.MainActivity"),
        EmulatorCandidate("Dolphin Handheld", "org.dolphinemu.handheld", PlatformType.N3DS, "org.dolphinemu.handheld.ui.main.MainActivity")
    )

    /**
     * 根据平台获取模拟器列表，并检测哪些已安装
     */
    fun getAvailableEmulators(context: Context, platform: PlatformType): List<EmulatorCandidate> {
        // One PackageManager is reused for the install checks and for the optional scan of all
        // installed applications below.
        val pm = context.packageManager
        // Only PlatformType.NDS selects the NDS list. Every other platform value, including N3DS,
        // gets the 3DS candidates.
        val candidates = if (platform == PlatformType.NDS) KNOWN_NDS_EMULATORS else KNOWN_3DS_EMULATORS
        // Each candidate gets isInstalled from a getPackageInfo probe. The result is mutable so
        // the scan below can append entries.
        val list = candidates.map { candidate ->
            candidate.copy(isInstalled = isPackageInstalled(pm, candidate.packageName))
        }.toMutableList()

        // 扫描用户自定义安装的模拟器 (仅 3DS 平台)
        if (platform == PlatformType.N3DS) {
            // Any exception from listing or inspecting applications is swallowed. The caller then
            // still gets the known candidates with their install flags.
            try {
                // Flags 0 asks for basic ApplicationInfo only. The label is fetched separately per
                // app below.
                val installedApps = pm.getInstalledApplications(0)
                for (app in installedApps) {
                    // The match is case-insensitive on either the package name or the label. For
                    // example, a package "com.example.My3DS" matches through "3ds" even when its
                    // label is blank.
                    val pkgLower = app.packageName.lowercase()
                    // A label lookup failure yields an empty label, so the app can still match on
                    // its package name alone.
                    val label = try { pm.getApplicationLabel(app).toString() } catch (e: Exception) { "" }
                    val labelLower = label.lowercase()
                    if (pkgLower.contains("citra") || pkgLower.contains("3ds") ||
                        labelLower.contains("citra") || labelLower.contains("3ds")) {
                        // 排除已在知名模拟器列表中的项
                        val alreadyExists = list.any { it.packageName.equals(app.packageName, ignoreCase = true) }
                        // This launcher's own package contains "3ds"
                        // ("com.quadatia.launcher3ds"), so without this exclusion it would list
                        // itself as an emulator.
                        if (!alreadyExists && !pkgLower.contains("com.quadatia.launcher3ds")) {
                            // A blank label falls back to the bare package name, without the
                            // custom tag.
                            val displayName = if (label.isNotBlank()) "$label [自定义]" else app.packageName
                            list.add(
                                EmulatorCandidate(
                                    name = displayName,
                                    packageName = app.packageName,
                                    platform = PlatformType.N3DS,
                                    knownActivity = "",
                                    isInstalled = true
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        // Known candidates come first in list order, followed by any scanned custom entries in the
        // order getInstalledApplications returned them.
        return list
    }

    /**
     * A blank name returns false without querying. Any exception from getPackageInfo, such as a
     * missing package, is treated as not installed.
     */
    fun isPackageInstalled(pm: PackageManager, pkg: String): Boolean {
        if (pkg.isBlank()) return false
        return try {
            pm.getPackageInfo(pkg, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 自动检测目标平台已安装的模拟器 */
    fun findInstalledEmulatorForPlatform(context: Context, platform: String): String {
        // The same PackageManager serves the fallback probes, the preset check and the NDS-wide
        // scan.
        val pm = context.packageManager
        // The upper-cased string is only used to pick the fallback list. PlatformCatalog.getById
        // and the NDS check below receive the original string, so "nds" still matches a list here.
        val upper = platform.uppercase()
        
        // Each branch yields package names in priority order. Platform strings not listed here,
        // such as "PCE", get the generic three-package list.
        val fallbacks = when (upper) {
            "NDS" -> KNOWN_NDS_EMULATORS.map { it.packageName }
            "3DS" -> KNOWN_3DS_EMULATORS.map { it.packageName }
            "GBA" -> KNOWN_GBA_EMULATORS.map { it.packageName }
            "PSP" -> KNOWN_PSP_EMULATORS.map { it.packageName }
            "PS2" -> KNOWN_PS2_EMULATORS.map { it.packageName }
            "PS1" -> KNOWN_PS1_EMULATORS.map { it.packageName }
            "N64" -> KNOWN_N64_EMULATORS.map { it.packageName }
            "NGC", "WII" -> KNOWN_DOLPHIN_EMULATORS.map { it.packageName }
            "SWITCH" -> listOf("org.yuzu.yuzu_emu", "org.sudachi.sudachi_emu", "skyline.emu")
            "FC", "NES" -> listOf("com.retroarch.aarch64", "com.retroarch", "com.nostalgiaemulators.nesfull", "com.nostalgiaemulators.neslite", "com.swordfish.lemuroid")
            "SFC", "SNES" -> listOf("com.retroarch.aarch64", "com.retroarch", "com.explusalpha.Snes9xPlus", "com.swordfish.lemuroid")
            "GB", "GBC" -> listOf("com.retroarch.aarch64", "com.retroarch", "com.fastemulator.gbc", "com.fastemulator.gbcfree", "it.dbassacc.pizzaemugbc", "com.swordfish.lemuroid")
            "MD", "GENESIS" -> listOf("com.retroarch.aarch64", "com.retroarch", "com.explusalpha.MdEmu", "com.swordfish.lemuroid")
            "DC" -> listOf("com.flyinghead.flycast", "io.recompiled.redream", "com.retroarch.aarch64", "com.retroarch")
            else -> listOf("com.retroarch.aarch64", "com.retroarch", "com.swordfish.lemuroid")
        }

        // Returns the first installed package. For "PS1" with duckstation missing but
        // com.retroarch installed, the result is com.retroarch, because com.retroarch.aarch64 was
        // probed first and was absent.
        for (pkg in fallbacks) {
            if (isPackageInstalled(pm, pkg)) return pkg
        }
        
        // 兜底检查预设值
        val presetEmulator = PlatformCatalog.getById(platform)?.defaultEmulatorPkg ?: ""
        // The catalog's default package is consulted only when no fallback package is installed.
        // It is used only if it is non-blank and installed.
        if (presetEmulator.isNotBlank() && isPackageInstalled(pm, presetEmulator)) {
            return presetEmulator
        }

        // NDS 兜底：自动扫描已安装的 DraStic / melonDS
        if (platform.equals("NDS", ignoreCase = true)) {
            // This broad scan runs only for NDS and only after both the list and the preset found
            // nothing. Exceptions end the scan and lead to the empty result.
            try {
                // API 33 and later take the PackageInfoFlags overload; older versions use the
                // int-flag overload.
                val allPkgs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstalledPackages(0)
                }
                // The match is a case-insensitive substring check, so any package containing
                // "drastic" wins before any "melonds" package. Within each search, the first match
                // in the returned order is used.
                val ds = allPkgs.map { it.packageName }.firstOrNull { it.contains("drastic", true) }
                if (!ds.isNullOrBlank()) return ds
                val melon = allPkgs.map { it.packageName }.firstOrNull { it.contains("melonds", true) }
                if (!melon.isNullOrBlank()) return melon
            } catch (_: Exception) {
                // ignore
            }
        }

        // An empty string means "nothing installed". launchSlotItem treats a blank package as
        // missing and shows an install hint.
        return ""
    }

    /**
     * 禁用 StrictMode 的 FileUriExposure 检查，允许直接传递 file:// URI 给模拟器
     */
    fun disableDeathOnFileUriExposure() {
        // Replaces the process-wide VM policy with an empty builder result. This drops every
        // VM-level check, not only the file URI one, for the rest of the process.
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        } catch (_: Throwable) {
        }
        // Looks the method up by name through reflection. Where it does not exist, the thrown
        // Throwable is swallowed and only the policy reset above applies.
        try {
            @Suppress("DEPRECATION")
            val method = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
            method.invoke(null)
        } catch (_: Throwable) {
        }
    }

    /**
     * 若 [zipFile] 是 ZIP，则把内部的第一个 .nds 解压为同名 .nds 文件（ZIP 所在目录可写时放在该目录）；
     * 返回解压后的文件，失败或 ZIP 中没有 .nds 时返回 null。
     */
    private fun tryExtractNdsFromZip(context: Context, zipFile: File): File? {
        // Returns null for a missing file or for any name not ending in ".zip" (case-insensitive).
        // Callers then fall back to the original file.
        if (!zipFile.exists() || !zipFile.name.endsWith(".zip", true)) return null
        // 优先放在 ZIP 所在目录，写不了则放到应用外部数据目录
        val targetDir = zipFile.parentFile?.takeIf { it.canWrite() }
            ?: context.getExternalFilesDir("nds_unzipped")
            ?: File(context.externalCacheDir ?: context.cacheDir, "nds_unzipped").also { it.mkdirs() }
        // The output takes the ZIP's base name. For example, /roms/pokemon.zip extracts to
        // pokemon.nds in the chosen directory, so an existing pokemon.nds there is reused when it
        // is newer than the ZIP.
        val outFile = File(targetDir, zipFile.nameWithoutExtension + ".nds")
        // 仅当 .nds 比 zip 旧或不存在时才重新解压
        if (outFile.exists() && outFile.length() > 0 && outFile.lastModified() >= zipFile.lastModified()) {
            // World-readable so another app's process can open the file by path.
            outFile.setReadable(true, false)
            return outFile
        }
        return try {
            // Only the first non-directory ".nds" entry in iteration order is extracted. With none
            // found, the early return leaves the function with null and `use` still closes the
            // archive.
            ZipFile(zipFile).use { zf ->
                val entry = zf.entries().asSequence().firstOrNull { !it.isDirectory && it.name.endsWith(".nds", true) }
                    ?: return null
                zf.getInputStream(entry).use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // Guards against an empty entry: a zero-length output is not handed to the emulator.
            if (outFile.exists() && outFile.length() > 0) {
                outFile.setReadable(true, false)
                outFile
            } else null
        } catch (ex: Exception) {
            // Extraction failures are logged with the ZIP path and reported as null, so the caller
            // passes the ZIP unchanged.
            Log.w("EmulatorLauncher", "Failed to extract .nds from zip: ${zipFile.absolutePath}", ex)
            // The partial output is removed because a truncated file with length > 0 and a fresh
            // timestamp would otherwise pass the reuse check above on the next launch.
            outFile.delete()
            null
        }
    }

    /**
     * 通过 PackageManager 查询 manifest 中匹配 [simpleClassName] 结尾的 Activity，返回完整类名（用于 setComponent）。
     * 找不到返回 null。
     */
    private fun resolveActivityForClass(context: Context, packageName: String, simpleClassName: String): String? {
        // Any failure, including a package that is not installed, yields null. Callers then use
        // their own hard-coded class name.
        return try {
            val pm = context.packageManager
            // API 33 and later use the PackageInfoFlags overload; GET_ACTIVITIES is needed so that
            // info.activities is filled in.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            }
            // The first manifest activity whose name ends with the given suffix wins, ignoring
            // case. For example, "DraSticActivity" matches "com.dsemu.drastic.DraSticActivity".
            info.activities?.firstOrNull { it.name.endsWith(simpleClassName, true) }?.name
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 启动游戏，根据平台智能分流：ANDROID_APP 类型启动普通应用；其他类型走 ROM 启动流程
     * @param preferredDisplayId 可选的目标显示器 ID。指定时使用 ActivityOptions 让 Activity 在该显示器上启动
     * @param subscreenCompanionEnabled 副屏同步开关，随游戏启动广播一同发送
     */
    fun launchSlotItem(
        context: Context,
        item: GridSlotItem,
        default3dsEmulatorPkg: String,
        defaultNdsEmulatorPkg: String,
        platformEmulatorPkg: String = "",
        preferredDisplayId: Int? = null,
        subscreenCompanionEnabled: Boolean = true,
    ): Boolean {
        // Runs before any branch, so even plain app launches leave the process with the relaxed VM
        // policy.
        disableDeathOnFileUriExposure()
        // App slots skip emulator selection, the broadcast and the ROM checks entirely.
        if (item.type == PlatformType.ANDROID_APP) {
            return launchAndroidApp(context, item.packageName, item.activityName, preferredDisplayId)
        }
        // Empty, folder and badge slots are not launchable. They return false without
        // broadcasting.
        if (item.type == PlatformType.EMPTY || item.type == PlatformType.FOLDER || item.type == PlatformType.BADGE) {
            return false
        }

        // A platform id string such as "3DS" or "NDS". The when below compares it
        // case-sensitively.
        val platform = item.effectivePlatform
        val pm = context.packageManager

        // 优先级：槽位私有 > 平台默认 > 全局默认 > 模糊检测
        val emulatorPkg = when {
            // Each level is taken only if it is both non-blank and installed; otherwise the next
            // one is tried. Example: the slot prefers an uninstalled package, the platform default
            // is blank, the platform is "NDS" and the global NDS default is installed, so the
            // global NDS default is used.
            item.preferredEmulatorPkg.isNotBlank() && isPackageInstalled(pm, item.preferredEmulatorPkg) -> item.preferredEmulatorPkg
            platformEmulatorPkg.isNotBlank() && isPackageInstalled(pm, platformEmulatorPkg) -> platformEmulatorPkg
            // Global defaults apply only to exactly "3DS" and "NDS". Every other platform goes
            // straight to detection.
            platform == "3DS" -> {
                // An uninstalled or blank global default falls through to detection, not to
                // failure.
                if (default3dsEmulatorPkg.isNotBlank() && isPackageInstalled(pm, default3dsEmulatorPkg)) default3dsEmulatorPkg
                else findInstalledEmulatorForPlatform(context, platform)
            }
            platform == "NDS" -> {
                if (defaultNdsEmulatorPkg.isNotBlank() && isPackageInstalled(pm, defaultNdsEmulatorPkg)) {
                    defaultNdsEmulatorPkg
                } else {
                    findInstalledEmulatorForPlatform(context, platform)
                }
            }
            else -> findInstalledEmulatorForPlatform(context, platform)
        }

        // Hook for Subscreen interactivity: broadcast launched game information
        try {
            // Sent before the ROM and emulator checks, so receivers are notified even when the
            // launch then fails or emulatorPkg is blank. The intent names no target package, so
            // any receiver registered for this action gets it.
            val intent = Intent("com.quadatia.launcher3ds.ACTION_GAME_LAUNCHED").apply {
                putExtra("extra_title", item.title)
                putExtra("extra_platform", platform)
                putExtra("extra_rom_path", item.romPath)
                putExtra("extra_boxart_path", item.boxArtPath)
                putExtra("extra_package", emulatorPkg)
                // Always true here. It is passed along with the game details for receivers to
                // read.
                putExtra("extra_launcher_handles_retro_filter", true)
                // Receivers read the companion toggle from the launch intent, so its value is the
                // one in effect when the game starts.
                putExtra("extra_subscreen_companion_enabled", subscreenCompanionEnabled)
            }
            context.sendBroadcast(intent)
        } catch (_: Exception) {
        }

        // 演示卡（且无真实 ROM 路径）：直接启动已安装模拟器或提示如何添加真实游戏
        val isDemoCard = item.isDemo
        // The demo path applies only when there is no usable ROM file. A demo card with a real,
        // existing ROM goes through the normal flow below.
        if (isDemoCard && (item.romPath.isBlank() || !File(item.romPath).exists())) {
            if (emulatorPkg.isNotBlank()) {
                Toast.makeText(context, "正在启动模拟器：${item.title}", Toast.LENGTH_SHORT).show()
                // Opens the emulator's own launcher entry with no ROM attached.
                return launchAndroidApp(context, emulatorPkg, "", preferredDisplayId)
            }
            Toast.makeText(context, "演示卡带「${item.title}」：请在设置中扫描您的本地 ROM 目录或安装对应模拟器", Toast.LENGTH_LONG).show()
            return false
        }

        // A blank romPath yields a File that does not exist, so it is reported by the check below.
        val romFile = File(item.romPath)
        if (!romFile.exists()) {
            Toast.makeText(context, "未找到 ROM 文件：${item.romPath}", Toast.LENGTH_LONG).show()
            return false
        }

        // A blank package means no emulator was found at any priority level. The user is told
        // which emulators to install and nothing is started.
        if (emulatorPkg.isBlank()) {
            val platformItem = PlatformCatalog.getById(platform)
            // Falls back to the raw platform id when the catalog has no entry for it.
            val platformShortName = platformItem?.name ?: platform
            val recommend = when (platform.uppercase()) {
                "3DS" -> "Citra、Lime3DS 或 Azahar"
                "SWITCH" -> "Yuzu 或 Sudachi"
                "NDS" -> "DraStic 或 melonDS"
                "PS1" -> "DuckStation 或 RetroArch"
                "PS2" -> "AetherSX2 或 NetherSX2"
                "PSP" -> "PPSSPP"
                "GBA" -> "RetroArch 或相关专用模拟器"
                "FC", "GB", "MD", "GBC", "SFC" -> "RetroArch 或相关专用模拟器"
                "N64" -> "Mupen64Plus FZ"
                "NGC", "WII" -> "Dolphin"
                "ARCADE" -> "RetroArch 或相关专用模拟器"
                else -> "RetroArch"
            }
            // Long toast because it names both the platform and the recommended emulators.
            Toast.makeText(context, "未检测到已安装的 $platformShortName 模拟器，请先安装 $recommend", Toast.LENGTH_LONG).show()
            return false
        }

        // Returns whatever the launch chain reports; its final fallback can still return false.
        return launchRomWithEmulator(context, romFile, platform, emulatorPkg, preferredDisplayId)
    }

    /** 获取某平台第一个已安装的模拟器 packageName，未安装则返回空串 */
    fun findFirstInstalledEmulator(context: Context, platform: PlatformType): String {
        // Inherits getAvailableEmulators' ordering: known candidates first, then the scanned
        // custom entries for N3DS. Any platform other than NDS is checked against the 3DS list.
        return getAvailableEmulators(context, platform).firstOrNull { it.isInstalled }?.packageName ?: ""
    }

    /**
     * 启动ROM文件的逻辑，封装了各类模拟器的动作和 URI 路由。
     */
    private fun launchRomWithEmulator(
        context: Context,
        romFile: File,
        effectivePlatform: String,
        emulatorPkg: String,
        preferredDisplayId: Int?
    ): Boolean {
        disableDeathOnFileUriExposure()

        // 优先使用 FileProvider content://，失败时回退到 file://
        val fileUri = try {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                romFile
            )
        } catch (e: Exception) {
            Uri.fromFile(romFile)
        }
        val romUri = Uri.fromFile(romFile)

        try {
            // Each grant sits in its own try, so a failure for one URI does not skip the other.
            context.grantUriPermission(
                emulatorPkg,
                fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) { }

        try {
            context.grantUriPermission(
                emulatorPkg,
                romUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) { }

        // Null when no display was requested or the API level is below P. startActivity accepts
        // null options and uses the default display.
        val launchOptions = createLaunchBundle(preferredDisplayId)

        // 特殊模拟器的定制处理
        if (emulatorPkg.startsWith("com.retroarch")) {
            val retroIntent = Intent(Intent.ACTION_MAIN).apply {
                setComponent(ComponentName(emulatorPkg, "com.retroarch.browser.retroactivity.RetroActivityFuture"))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("ROM", romFile.absolutePath)
                // The config path is built from the package name under /data/data, for example
                // /data/data/com.retroarch/retroarch.cfg.
                putExtra("CONFIGFILE", "/data/data/$emulatorPkg/retroarch.cfg")
                
                // 根据游戏机名称分配核心
                val coreFileName = when (effectivePlatform.uppercase()) {
                    "FC", "NES" -> "fceumm_libretro_android.so"
                    "SFC", "SNES" -> "snes9x_libretro_android.so"
                    "MD", "GENESIS" -> "genesis_plus_gx_libretro_android.so"
                    "GBA" -> "mgba_libretro_android.so"
                    "GBC", "GB" -> "gambatte_libretro_android.so"
                    "N64" -> "mupen64plus_next_libretro_android.so"
                    "NDS" -> "melonds_libretro_android.so"
                    "PCE" -> "mednafen_pce_fast_libretro_android.so"
                    "NEOGEO", "ARCADE" -> "fbneo_libretro_android.so"
                    "PSX", "PS1" -> "pcsx_rearmed_libretro_android.so"
                    "WSC" -> "mednafen_wswan_libretro_android.so"
                    else -> ""
                }
                // Platforms without a mapped core, for example "3DS" or "PSP", get no LIBRETRO
                // extra.
                if (coreFileName.isNotBlank()) {
                    putExtra("LIBRETRO", "/data/data/$emulatorPkg/cores/$coreFileName")
                }
                putExtra("PATH", romFile.absolutePath)
                putExtra("GamePath", romFile.absolutePath)
                putExtra("SelectedGame", romFile.absolutePath)
            }
            try {
                // Success means startActivity did not throw; whether the emulator actually loads
                // the ROM is not checked.
                context.startActivity(retroIntent, launchOptions)
                return true
            } catch (_: Exception) {
                try {
                    // The fallback is the package's launcher intent with only the ROM and PATH
                    // extras. A null intent or another exception continues to the later branches.
                    val fallbackRetro = context.packageManager.getLaunchIntentForPackage(emulatorPkg)
                    if (fallbackRetro != null) {
                        fallbackRetro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        fallbackRetro.putExtra("ROM", romFile.absolutePath)
                        fallbackRetro.putExtra("PATH", romFile.absolutePath)
                        context.startActivity(fallbackRetro, launchOptions)
                        return true
                    }
                } catch (_: Exception) { }
            }
        }
        
        // DraStic：从已安装包的 manifest 中解析实际 Activity，依次尝试多种 Intent 形式
        if (emulatorPkg.contains("drastic", ignoreCase = true)) {
            disableDeathOnFileUriExposure()
            // 若 ROM 是 ZIP，先解压出同名 .nds 再传给 DraStic
            val launchTarget = if (romFile.extension.equals("zip", ignoreCase = true)) {
                // A ZIP that cannot be extracted, or that holds no .nds, is passed through
                // unchanged.
                tryExtractNdsFromZip(context, romFile) ?: romFile
            } else romFile
            // file:// + 全局可读，让模拟器能直接按路径读取
            launchTarget.setReadable(true, false)
            // Built from launchTarget, so after extraction it points at the .nds file rather than
            // at the ZIP.
            val romFileUri = Uri.fromFile(launchTarget)
            // 同时把 content URI 也备好（供兜底尝试）
            val drasticContentUri = try {
                // When FileProvider rejects the path, the content slot holds the file URI. Attempt
                // 4 then repeats attempt 1's data with an extra grant flag.
                FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", launchTarget
                )
            } catch (_: Exception) { romFileUri }
            // 同时授予两种 URI 的读权限
            try {
                // Both grants share one try, so if the first one throws the second is skipped.
                context.grantUriPermission(emulatorPkg, drasticContentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.grantUriPermission(emulatorPkg, romFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
            // With no suffix match in the manifest, com.dsemu.drastic uses its known class. Any
            // other package gets "<package>.DraSticActivity"; for example, "com.drastic.emulator"
            // becomes "com.drastic.emulator.DraSticActivity".
            val className = resolveActivityForClass(context, emulatorPkg, "DraSticActivity")
                ?: if (emulatorPkg == "com.dsemu.drastic") "com.dsemu.drastic.DraSticActivity" else "$emulatorPkg.DraSticActivity"

            // 启动尝试 1：ACTION_VIEW + file URI
            try {
                val drasticIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, className))
                    setData(romFileUri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // An explicit component that is missing or refuses the intent throws, which moves
                // on to the next intent shape.
                context.startActivity(drasticIntent, launchOptions); return true
            } catch (e1: Exception) {
                Log.w("EmulatorLauncher", "DraStic launch 1 (ACTION_VIEW + fileUri) failed", e1)
            }
            // 启动尝试 2：ACTION_VIEW + 纯路径 Uri.parse
            try {
                val drasticIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, className))
                    // Uri.parse on a bare absolute path gives a URI with no scheme; for example,
                    // "/sdcard/roms/a.nds" has only a path.
                    setData(Uri.parse(launchTarget.absolutePath))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(drasticIntent, launchOptions); return true
            } catch (e2: Exception) {
                Log.w("EmulatorLauncher", "DraStic launch 2 (ACTION_VIEW + pathUri) failed", e2)
            }
            // 启动尝试 3：包内隐式 ACTION_VIEW
            try {
                val drasticIntent = Intent(Intent.ACTION_VIEW).apply {
                    setPackage(emulatorPkg)
                    setData(romFileUri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // This implicit intent is checked with resolveActivity first, so having no VIEW
                // handler in the package skips it without an exception.
                if (drasticIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(drasticIntent, launchOptions); return true
                }
            } catch (e3: Exception) {
                Log.w("EmulatorLauncher", "DraStic launch 3 (implicit VIEW) failed", e3)
            }
            // 启动尝试 4：content:// + 读权限兜底
            try {
                val drasticIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, className))
                    setData(drasticContentUri)
                    // FLAG_GRANT_READ_URI_PERMISSION on the intent grants read access to its data
                    // URI for the receiving activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(drasticIntent, launchOptions); return true
            } catch (e4: Exception) {
                Log.w("EmulatorLauncher", "DraStic launch 4 (contentUri) failed", e4)
            }
        }

        if (emulatorPkg.contains("ppsspp")) {
            try {
                val ppssppIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, "org.ppsspp.ppsspp.PpssppActivity"))
                    setDataAndType(romUri, "application/octet-stream")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra("org.ppsspp.ppsspp.Shortcuts", romFile.absolutePath)
                    putExtra("shortcut", romFile.absolutePath)
                    putExtra("GamePath", romFile.absolutePath)
                    putExtra("game_path", romFile.absolutePath)
                    putExtra("PATH", romFile.absolutePath)
                }
                context.startActivity(ppssppIntent, launchOptions)
                return true
            } catch (e: Exception) {
                try {
                    // Second try: a package-scoped implicit VIEW with the same file URI. If that
                    // also throws, the chain continues to the later branches.
                    val intent = Intent(Intent.ACTION_VIEW, romUri).apply {
                        setPackage(emulatorPkg)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra("org.ppsspp.ppsspp.Shortcuts", romFile.absolutePath)
                    }
                    context.startActivity(intent, launchOptions)
                    return true
                } catch (_: Exception) {}
            }
        }

        // The activity is derived from the package name. For example, "xyz.nethersx2.android"
        // becomes "xyz.nethersx2.android.EmulationActivity".
        if (emulatorPkg.contains("aethersx2") || emulatorPkg.contains("nethersx2")) {
            try {
                val aetherIntent = Intent(Intent.ACTION_MAIN).apply {
                    setComponent(ComponentName(emulatorPkg, "$emulatorPkg.EmulationActivity"))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("bootPath", romFile.absolutePath)
                    putExtra("GamePath", romFile.absolutePath)
                    putExtra("PATH", romFile.absolutePath)
                    data = romUri
                }
                context.startActivity(aetherIntent, launchOptions)
                return true
            } catch (e: Exception) {
                try {
                    // A package-scoped VIEW intent carrying only bootPath and the file URI.
                    // Failure falls through silently.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setPackage(emulatorPkg)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("bootPath", romFile.absolutePath)
                        data = romUri
                    }
                    context.startActivity(intent, launchOptions)
                    return true
                } catch (_: Exception) {}
            }
        }

        // Single attempt with a fixed activity class; failure continues to the generic attempts.
        if (emulatorPkg.contains("duckstation")) {
            try {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    setComponent(ComponentName(emulatorPkg, "com.github.stenzek.duckstation.EmulationActivity"))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("bootPath", romFile.absolutePath)
                    data = romUri
                }
                context.startActivity(intent, launchOptions)
                return true
            } catch (_: Exception) {}
        }

        // The component class name is fixed. In any package without that activity, startActivity
        // throws and later branches are tried.
        if (emulatorPkg.contains("dolphin")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, "org.dolphinemu.dolphinemu.ui.main.MainActivity"))
                    setDataAndType(romUri, "application/octet-stream")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("AutoStartFile", romFile.absolutePath)
                    putExtra("AutoStart", true)
                }
                context.startActivity(intent, launchOptions)
                return true
            } catch (_: Exception) {}
        }

        // Implicit within the package with no resolveActivity check, so a missing VIEW handler
        // shows up as an exception and falls through.
        if (emulatorPkg.contains("mupen64plus")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setPackage(emulatorPkg)
                    setDataAndType(romUri, "application/octet-stream")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("RomPath", romFile.absolutePath)
                }
                context.startActivity(intent, launchOptions)
                return true
            } catch (_: Exception) {}
        }

        // melonDS：显式 setComponent，ZIP 先解压为 .nds
        if (emulatorPkg.contains("melonds")) {
            // Same ZIP handling as the DraStic branch: extract the first .nds, or keep the ZIP
            // when that fails.
            val launchTarget = if (romFile.extension.equals("zip", ignoreCase = true)) {
                tryExtractNdsFromZip(context, romFile) ?: romFile
            } else romFile
            // Shadows the outer fileUri within this branch. It points at launchTarget, so after
            // extraction it refers to the .nds file.
            val fileUri = Uri.fromFile(launchTarget)
            val contentUri = try {
                FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", launchTarget
                )
            } catch (_: Exception) { fileUri }
            // Resolves by the suffix "EmulatorActivity" from the manifest and falls back to the
            // fixed class name when nothing matches.
            val className = resolveActivityForClass(context, emulatorPkg, "EmulatorActivity")
                ?: "me.magnum.melonds.ui.emulator.EmulatorActivity"
            // 尝试 1：显式 setComponent + setData(contentUri) + extras
            try {
                // The content URI goes first, with the file URI and path sent as extras as well.
                // Attempt 2 retries with the file URI as data.
                val melonIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, className))
                    setData(contentUri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra("uri", contentUri.toString())
                    putExtra("file_uri", fileUri.toString())
                    putExtra("PATH", launchTarget.absolutePath)
                    putExtra("GamePath", launchTarget.absolutePath)
                    putExtra("GAMEPATH", launchTarget.absolutePath)
                }
                context.startActivity(melonIntent, launchOptions); return true
            } catch (_: Exception) {}
            // 尝试 2：file URI 兜底
            try {
                val melonIntent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, className))
                    setData(fileUri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra("uri", fileUri.toString())
                    putExtra("PATH", launchTarget.absolutePath)
                    putExtra("GAMEPATH", launchTarget.absolutePath)
                }
                context.startActivity(melonIntent, launchOptions); return true
            } catch (_: Exception) {}
        }

        // A substring match, so "com.fastemulator.gbafree" is covered too. The component class is
        // fixed.
        if (emulatorPkg.contains("fastemulator.gba")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setComponent(ComponentName(emulatorPkg, "com.fastemulator.gba.EmulatorActivity"))
                    setDataAndType(romUri, "application/octet-stream")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("game", romFile.absolutePath)
                }
                context.startActivity(intent, launchOptions)
                return true
            } catch (_: Exception) {}
        }

        // Any package containing one of these four substrings is tried with each listed activity
        // in order. The first start that does not throw returns.
        if (emulatorPkg.contains("citra") || emulatorPkg.contains("lime") || emulatorPkg.contains("azahar") || emulatorPkg.contains("mandarine")) {
            // 尝试多种常见 Activity
            val activityCandidates = listOf(
                "org.citra.emu.ui.EmulationActivity",
                "org.citra.citra_emu.activities.EmulationActivity",
                "org.citra.emu.ui.MainActivity"
            )
            for (activityName in activityCandidates) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setComponent(ComponentName(emulatorPkg, activityName))
                        setData(fileUri)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra("SelectedGame", romFile.absolutePath)
                        putExtra("GamePath", romFile.absolutePath)
                        putExtra("game_path", romFile.absolutePath)
                    }
                    context.startActivity(intent, launchOptions)
                    return true
                } catch (_: Exception) {}
            }
        }

        // 通用的 Scoped Storage 兼容分发
        try {
            // Generic attempt for any package: a wildcard MIME type plus the path under many extra
            // keys. It is sent only if an activity in the package resolves it.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setPackage(emulatorPkg)
                setDataAndType(fileUri, "*/*")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("SelectedGame", romFile.absolutePath)
                putExtra("GamePath", romFile.absolutePath)
                putExtra("game_path", romFile.absolutePath)
                putExtra("GAME_PATH", romFile.absolutePath)
                putExtra("bootPath", romFile.absolutePath)
                putExtra("org.ppsspp.ppsspp.Shortcuts", romFile.absolutePath)
                putExtra("shortcut", romFile.absolutePath)
                putExtra("PATH", romFile.absolutePath)
                putExtra("uri", fileUri.toString())
                putExtra("ROM_PATH", romFile.absolutePath)
                putExtra("ROM", romFile.absolutePath)
            }
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent, launchOptions)
                return true
            }
        } catch (_: Exception) {}

        // 直接使用 file:// URI 作为纯文件路径发送
        try {
            val intent = Intent(Intent.ACTION_VIEW, romUri).apply {
                setPackage(emulatorPkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("SelectedGame", romFile.absolutePath)
                putExtra("GamePath", romFile.absolutePath)
                putExtra("game_path", romFile.absolutePath)
                putExtra("GAME_PATH", romFile.absolutePath)
                putExtra("bootPath", romFile.absolutePath)
                putExtra("PATH", romFile.absolutePath)
                putExtra("ROM", romFile.absolutePath)
            }
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent, launchOptions)
                return true
            }
        } catch (_: Exception) {}

        // 最后的全局回退：使用原始的 launchAndroidApp 逻辑，但是加上刚刚的 Uri 属性
        return launchAndroidApp(context, emulatorPkg, "", preferredDisplayId, romFile.absolutePath, fileUri)
    }

    /** 启动 Android 应用（普通 App 或通过 packageName+activityName 启动模拟器/其他 App） */
    fun launchAndroidApp(
        context: Context,
        packageName: String,
        activityName: String = "",
        preferredDisplayId: Int? = null,
        extraRomPath: String? = null,
        extraUri: Uri? = null
    ): Boolean {
        // A blank package name returns false without a Toast.
        if (packageName.isBlank()) return false
        return try {
            val pm = context.packageManager
            // A given activity name gets an explicit MAIN/LAUNCHER intent. Otherwise the package's
            // launch intent is used, which is null for packages without a launcher entry, and that
            // leads to false.
            val intent = if (activityName.isNotBlank()) {
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setComponent(ComponentName(packageName, activityName))
                }
            } else {
                pm.getLaunchIntentForPackage(packageName)
            }

            if (intent == null) return false
            // NEW_TASK is required because the context may not be an Activity, and the target runs
            // in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // 附加各模拟器常用的 ROM 路径 Extra
            if (!extraRomPath.isNullOrBlank()) {
                // Only the final fallback of launchRomWithEmulator passes a path. Plain app
                // launches carry no extras.
                intent.putExtra("GAMEPATH", extraRomPath)
                intent.putExtra("SelectedGame", extraRomPath)
                intent.putExtra("GamePath", extraRomPath)
                intent.putExtra("game_path", extraRomPath)
                intent.putExtra("GAME_PATH", extraRomPath)
                intent.putExtra("bootPath", extraRomPath)
                intent.putExtra("org.ppsspp.ppsspp.Shortcuts", extraRomPath)
                intent.putExtra("PATH", extraRomPath)
                intent.putExtra("ROM", extraRomPath)
            }
            if (extraUri != null) {
                // Replaces any data on the launch intent with the ROM URI and adds the read grant
                // for it.
                intent.data = extraUri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val options = createLaunchBundle(preferredDisplayId)
            context.startActivity(intent, options)
            true
        } catch (e: Exception) {
            // Any launch failure, including a missing component, is shown to the user with the
            // exception message and reported as false.
            Toast.makeText(context, "启动应用失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }

    private fun createLaunchBundle(preferredDisplayId: Int?): Bundle? {
        // No bundle without a display id or below API P; callers then launch on the default
        // display.
        if (preferredDisplayId == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return try {
            // An exception while building the options gives null, so the launch still proceeds on
            // the default display.
            ActivityOptions.makeBasic().apply { launchDisplayId = preferredDisplayId }.toBundle()
        } catch (_: Exception) {
            null
        }
    }
}
