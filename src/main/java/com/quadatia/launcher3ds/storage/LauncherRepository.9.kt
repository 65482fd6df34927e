package com.quadatia.launcher3ds.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import com.quadatia.launcher3ds.model.ScanStorageScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class LauncherRepository(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson
) {

    // ============ 存储发现 ============

    fun discoverStorageRoots(): List<File> {
        // Insertion order sets the order of the returned roots. File equality compares path
        // strings, so the same volume reached by two different paths is kept twice.
        val roots = LinkedHashSet<File>()

        try {
            val external = Environment.getExternalStorageDirectory()
            if (external != null) {
                roots.add(external)
            }
        } catch (e: Exception) {}

        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (storageManager != null) {
                val volumes = storageManager.storageVolumes
                for (volume in volumes) {
                    // From API 30, StorageVolume exposes its directory. Older releases only have a
                    // hidden getPath, which is reached by reflection. A failure there skips just
                    // that one volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val dir = volume.directory
                        if (dir != null && dir.exists()) {
                            roots.add(dir)
                        }
                    } else {
                        try {
                            val methodGetPath = volume.javaClass.getMethod("getPath")
                            val path = methodGetPath.invoke(volume) as? String
                            if (path != null) {
                                val file = File(path)
                                if (file.exists()) {
                                    roots.add(file)
                                }
                            }
                        } catch (e: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val secondaryStorages = System.getenv("SECONDARY_STORAGE")
            if (secondaryStorages != null) {
                // SECONDARY_STORAGE holds several paths separated by colons. Each entry is
                // trimmed, and it is kept only if it exists.
                val storages = secondaryStorages.split(":")
                for (storage in storages) {
                    val path = storage.trim()
                    val file = File(path)
                    if (file.exists()) {
                        roots.add(file)
                    }
                }
            }

            val externalStorage = System.getenv("EXTERNAL_STORAGE")
            if (externalStorage != null) {
                val path = externalStorage.trim()
                val file = File(path)
                if (file.exists()) {
                    roots.add(file)
                }
            }
        } catch (e: Exception) {}

        try {
            val externalFilesDirs = context.getExternalFilesDirs(null)
            for (dir in externalFilesDirs) {
                if (dir != null) {
                    val path = dir.absolutePath
                    // The root is the part before "/Android/". For example,
                    // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0. An index
                    // of 0 or -1 means there is no usable prefix, so the entry is skipped.
                    val androidDirIndex = path.indexOf("/Android/")
                    if (androidDirIndex > 0) {
                        val rootPath = path.substring(0, androidDirIndex)
                        val rootFile = File(rootPath)
                        if (rootFile.exists()) {
                            roots.add(rootFile)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val mountsFile = File("/proc/mounts")
            if (mountsFile.exists() && mountsFile.canRead()) {
                mountsFile.forEachLine { line ->
                    val parts = line.split(" ")
                    if (parts.size >= 3) {
                        val mountPoint = parts[1]
                        val fsType = parts[2]
                        
                        val fsTypeLower = fsType.lowercase()
                        val mountPointLower = mountPoint.lowercase()
                        
                        val isValidFs = fsTypeLower == "vfat" || fsTypeLower == "exfat" || 
                                         fsTypeLower == "sdcardfs" || fsTypeLower == "fuse" || 
                                         fsTypeLower == "fuseblk" || fsTypeLower == "ntfs" || 
                                         fsTypeLower == "ext4" || fsTypeLower == "ext3" || 
                                         fsTypeLower == "ext2"
                                         
                        if (isValidFs) {
                            // This is a plain substring test on the whole mount point, so any path
                            // containing "sd", "usb", "m_" or "ext" anywhere passes.
                            val isLikelySdCard = mountPointLower.contains("sd") || 
                                                  mountPointLower.contains("usb") || 
                                                  mountPointLower.contains("m_") || 
                                                  mountPointLower.contains("ext")
                                                  
                            if (isLikelySdCard) {
                                val file = File(mountPoint)
                                if (file.exists() && file.isDirectory) {
                                    roots.add(file)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val storageDir = File("/storage")
            if (storageDir.exists()) {
                val files = storageDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        // Skips self, emulated and knox under /storage. Internal storage is still
                        // reached through the earlier sources.
                        if (file.isDirectory && !file.name.equals("self", ignoreCase = true) && !file.name.equals("emulated", ignoreCase = true) && !file.name.equals("knox", ignoreCase = true)) {
                            roots.add(file)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        try {
            val mntDir = File("/mnt")
            if (mntDir.exists()) {
                val mediaRwDir = File(mntDir, "media_rw")
                val files = mediaRwDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.isDirectory) {
                            roots.add(file)
                        }
                    }
                }
                
                val filesMnt = mntDir.listFiles()
                if (filesMnt != null) {
                    for (file in filesMnt) {
                        val name = file.name.lowercase()
                        if (file.isDirectory && (name.contains("sd") || name.contains("ext") || name.contains("tf") || name.contains("card"))) {
                            roots.add(file)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // 补充探测 Windows 风格的盘符路径
        val windowsLetters = listOf("I", "D", "E", "F", "G", "H")
        for (letter in windowsLetters) {
            // Builds paths such as "D:\". On a filesystem without drive letters these do not exist
            // and are never added.
            val path = "$letter:\\"
            val file = File(path)
            if (file.exists()) {
                roots.add(file)
            }
        }

        // Every source is checked once more here, so the result holds only existing directories,
        // in discovery order.
        val finalRoots = roots.filter { it.exists() && it.isDirectory }
        val logCount = finalRoots.size
        val logPaths = finalRoots.map { it.absolutePath }
        Log.i("LauncherRepository", "Discovered storage roots count: $logCount, paths: $logPaths")

        return finalRoots
    }

    fun isInternalStorage(file: File): Boolean {
        val absolutePath = file.absolutePath.replace("\\", "/")
        val externalStorage = Environment.getExternalStorageDirectory()
        // Falls back to the usual emulated path when the platform returns null.
        val emulatedPath = externalStorage?.absolutePath?.replace("\\", "/") ?: "/storage/emulated/0"
        
        // Any path that fails these prefix tests counts as removable, because isTfCard is the
        // plain negation of this check.
        return absolutePath == emulatedPath || absolutePath.startsWith("/storage/emulated") || absolutePath.startsWith("/sdcard") || absolutePath.startsWith("/data")
    }

    fun isTfCard(file: File): Boolean {
        return !isInternalStorage(file)
    }

    fun getDetectedTfCardPath(): String {
        val roots = discoverStorageRoots()
        val tfRoot = roots.firstOrNull { isTfCard(it) }
        // Returns an empty string, not null, when no removable root is found.
        return tfRoot?.absolutePath ?: ""
    }

    fun getActiveStorageRoots(): List<File> {
        val allRoots = discoverStorageRoots()
        val scope = getScanStorageScope()
        return when (scope) {
            ScanStorageScope.BOTH -> allRoots
            // If the chosen scope matches no root, every root is used instead, so a non-empty
            // discovery never gives an empty scan.
            ScanStorageScope.INTERNAL_ONLY -> allRoots.filter { isInternalStorage(it) }.ifEmpty { allRoots }
            ScanStorageScope.SDCARD_ONLY -> allRoots.filter { isTfCard(it) }.ifEmpty { allRoots }
        }
    }

    // ============ 索引路径 ============

    fun getCustomRomDirs(includeStorageRoots: Boolean = false): MutableList<String> {
        // Insertion order is priority order: the last mounted media dir first, then the saved
        // list, then the storage-derived guesses. Repeated paths keep their first position.
        val dirs = LinkedHashSet<String>()
        
        // 优先纳入上一次挂载的媒体目录
        if (lastMountedMediaDir.isNotBlank()) {
            dirs.add(lastMountedMediaDir)
        }

        val json = prefs.getString("custom_rom_dirs", null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<MutableList<String>>() {}.type
                // Malformed saved JSON is ignored silently, and the saved dirs then drop out of
                // the result.
                val list = gson.fromJson<List<String>>(json, type)
                if (!list.isNullOrEmpty()) {
                    dirs.addAll(list)
                }
            } catch (e: Exception) {}
        }
        
        if (includeStorageRoots) {
            val activeRoots = getActiveStorageRoots()
            activeRoots.forEach { root ->
                if (root.exists() && root.isDirectory) {
                    val basePath = root.absolutePath
                    dirs.add(basePath)
                    
                    val rootFiles = root.listFiles()
                    if (rootFiles != null) {
                        for (file in rootFiles) {
                            if (file.isDirectory && !file.name.startsWith(".") && !file.name.equals("Android", ignoreCase = true)) {
                                dirs.add(file.absolutePath)
                                // Bundle-style folders get one extra level, with fixed candidate
                                // subpaths under each child.
                                if (file.name.contains("天马") || file.name.contains("Pegasus") || file.name.contains("整合") || file.name.startsWith("【")) {
                                    val subFiles = file.listFiles()
                                    if (subFiles != null) {
                                        for (subFile in subFiles) {
                                            if (subFile.isDirectory) {
                                                dirs.add(subFile.absolutePath)
                                                dirs.add("${subFile.absolutePath}/3DS media/3DS/media")
                                                dirs.add("${subFile.absolutePath}/3DS media/3DS")
                                                dirs.add("${subFile.absolutePath}/3DS media")
                                                dirs.add("${subFile.absolutePath}/media")
                                                dirs.add("${subFile.absolutePath}/roms")
                                                dirs.add("${subFile.absolutePath}/Roms")
                                                dirs.add("${subFile.absolutePath}/ROMs")
                                                dirs.add("${subFile.absolutePath}/3DS")
                                                dirs.add("${subFile.absolutePath}/NDS")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    dirs.add("$basePath/roms")
                    dirs.add("$basePath/roms/3ds")
                    dirs.add("$basePath/roms/3DS")
                    dirs.add("$basePath/roms/3ds/media")
                    dirs.add("$basePath/roms/3DS/media")
                    dirs.add("$basePath/roms/media")
                    dirs.add("$basePath/roms/nds")
                    dirs.add("$basePath/roms/NDS")
                    dirs.add("$basePath/roms/gba")
                    dirs.add("$basePath/roms/GBA")
                    dirs.add("$basePath/roms/psp")
                    dirs.add("$basePath/roms/PSP")
                    dirs.add("$basePath/roms/ps1")
                    dirs.add("$basePath/roms/PS1")
                    dirs.add("$basePath/roms/fc")
                    dirs.add("$basePath/roms/sfc")
                    dirs.add("$basePath/roms/md")
                    dirs.add("$basePath/roms/arcade")
                    
                    dirs.add("$basePath/Roms")
                    dirs.add("$basePath/Roms/3ds")
                    dirs.add("$basePath/Roms/3DS")
                    dirs.add("$basePath/Roms/3ds/media")
                    dirs.add("$basePath/Roms/3DS/media")
                    dirs.add("$basePath/Roms/NDS")
                    dirs.add("$basePath/Roms/GBA")
                    dirs.add("$basePath/Roms/PSP")
                    dirs.add("$basePath/Roms/PS1")
                    dirs.add("$basePath/Roms/FC")
                    dirs.add("$basePath/Roms/SFC")
                    dirs.add("$basePath/Roms/MD")
                    dirs.add("$basePath/Roms/ARCADE")
                    
                    dirs.add("$basePath/ROMs")
                    dirs.add("$basePath/ROMs/3ds")
                    dirs.add("$basePath/ROMs/3DS")
                    dirs.add("$basePath/ROMs/3DS/media")
                    dirs.add("$basePath/ROMs/NDS")
                    
                    dirs.add("$basePath/3DS/media")
                    dirs.add("$basePath/3ds/media")
                    dirs.add("$basePath/3DS media/3DS/media")
                    dirs.add("$basePath/3DS media/media")
                    dirs.add("$basePath/media")
                    
                    dirs.add("$basePath/天马G/3DS/media")
                    dirs.add("$basePath/天马G")
                    dirs.add("$basePath/天马G整合包")
                    dirs.add("$basePath/Pegasus/3DS/media")
                    dirs.add("$basePath/Pegasus")
                    
                    dirs.add("$basePath/3DS")
                    dirs.add("$basePath/3ds")
                    dirs.add("$basePath/NDS")
                    dirs.add("$basePath/nds")
                    dirs.add("$basePath/GBA")
                    dirs.add("$basePath/gba")
                    dirs.add("$basePath/PSP")
                    dirs.add("$basePath/psp")
                    dirs.add("$basePath/PS1")
                    dirs.add("$basePath/ps1")
                    dirs.add("$basePath/Games")
                    dirs.add("$basePath/Citra/roms")
                    dirs.add("$basePath/DraStic/roms")
                    dirs.add("$basePath/Download")
                    
                    // Names are lowercased before matching, so keywords must be written in lower
                    // case. The Chinese keyword is unaffected by lowercasing.
                    val keywords = listOf("天马", "pegasus", "rom", "game", "retro", "emu", "3ds", "nds", "gba")
                    // This lists the root a second time. Top-level dirs repeat from the loop
                    // above, and the set drops those repeats.
                    root.listFiles()?.forEach { dir ->
                        if (dir.isDirectory && !dir.name.startsWith(".") && !dir.name.equals("Android", ignoreCase = true)) {
                            dirs.add(dir.absolutePath)
                            val lowerName = dir.name.lowercase()
                            if (keywords.any { kw -> lowerName.contains(kw) }) {
                                val children = dir.listFiles()
                                children?.forEach { child ->
                                    if (child.isDirectory && !child.name.startsWith(".")) {
                                        dirs.add(child.absolutePath)
                                        val subChildren = child.listFiles()
                                        subChildren?.forEach { subChild ->
                                            if (subChild.isDirectory && !subChild.name.startsWith(".")) {
                                                dirs.add(subChild.absolutePath)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return dirs.toMutableList()
    }

    fun addCustomRomDir(path: String) {
        // Without storage roots, this list still includes lastMountedMediaDir when it is set.
        // Saving it here therefore persists that entry too.
        val dirs = getCustomRomDirs()
        if (path.isNotBlank()) {
            // Removing before inserting moves an existing path to the front instead of duplicating
            // it.
            dirs.remove(path)
            dirs.add(0, path)
            // apply() writes asynchronously. A read right after this call sees the new value
            // through the same prefs instance.
            prefs.edit().putString("custom_rom_dirs", gson.toJson(dirs)).apply()
        }
    }

    // ============ 媒体目录查找 ============

    private fun isSingleGameMediaDir(dir: File): Boolean {
        if (!dir.isDirectory) return false
        return File(dir, "boxFront.png").exists() || File(dir, "boxfront.png").exists() ||
               File(dir, "boxFront.jpg").exists() || File(dir, "cover.png").exists() ||
               File(dir, "logo.png").exists() || File(dir, "wheel.png").exists() ||
               File(dir, "video.mp4").exists() || File(dir, "preview.mp4").exists()
    }

    @Volatile
    private var cachedMediaContainers: List<File>? = null

    /**
     * The default argument is evaluated before the cache check. A call without searchRoots
     * therefore walks storage even when the cache is used.
     */
    fun findMediaContainerDirs(searchRoots: List<String> = getCustomRomDirs(true), forceRefresh: Boolean = false): List<File> {
        // A cached result is returned as-is, whatever searchRoots were passed. Use forceRefresh to
        // rescan with new roots.
        if (!forceRefresh && cachedMediaContainers != null) {
            return cachedMediaContainers!!
        }
        val containers = LinkedHashSet<File>()
        
        for (rootPath in searchRoots) {
            // With a depth of 7, the given dir and six levels below it are inspected.
            inspectDir(containers, File(rootPath), 7)
        }
        
        // Active roots are walked again even when searchRoots already contains them. The set keeps
        // each container once.
        val activeRoots = getActiveStorageRoots()
        for (root in activeRoots) {
            inspectDir(containers, root, 7)
        }
        val result = containers.toList()
        cachedMediaContainers = result
        return result
    }

    private fun inspectDir(containers: LinkedHashSet<File>, dir: File, depth: Int) {
        // Stops at depth 0 and on missing paths, so guessed, nonexistent candidates cost one check
        // each.
        if (depth <= 0 || !dir.exists() || !dir.isDirectory) return
        
        // A folder for a single game ends the descent. Its subfolders are never treated as
        // containers.
        if (isSingleGameMediaDir(dir)) {
            containers.add(dir)
            return
        }
        
        val name = dir.name.lowercase()
        // The name is lowercased first, so "Media", "3DS media" and "天马G" also match.
        val isContainerName = name == "media" || name == "3ds media" || name == "天马g" || name == "pegasus"
        
        if (isContainerName) {
            if (dir.listFiles()?.any { it.isDirectory } == true) {
                // A container with subfolders is recorded but still descended into below, so
                // nested containers are added as well.
                containers.add(dir)
            } else {
                val romFilesGlob = dir.listFiles { f ->
                    f.isFile && !f.name.startsWith(".") && !f.name.equals("gamelist.xml", ignoreCase = true)
                }
                // A container holding only files (other than hidden files and gamelist.xml) is
                // recorded, and the descent stops.
                if (romFilesGlob?.isNotEmpty() == true) {
                    containers.add(dir)
                    return
                }
            }
        }

        // Skips app-data folders (Android, obb, data, and names starting with "com."), which are
        // not scanned for media.
        dir.listFiles()?.forEach { subDir ->
            if (subDir.isDirectory && !subDir.name.equals("Android", ignoreCase = true) &&
                !subDir.name.equals("obb", ignoreCase = true) &&
                !subDir.name.equals("data", ignoreCase = true) &&
                !subDir.name.startsWith("com.", ignoreCase = true)) {
                inspectDir(containers, subDir, depth - 1)
            }
        }
    }

}
