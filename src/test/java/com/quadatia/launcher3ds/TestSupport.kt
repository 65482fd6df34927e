package com.quadatia.launcher3ds

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Installs a package in Robolectric's package manager, with launcher activities if named. */
fun installPackage(pkg: String, label: String = pkg, vararg launcherActivities: String) {
    val app = RuntimeEnvironment.getApplication()
    val appInfo = ApplicationInfo().apply {
        packageName = pkg
        nonLocalizedLabel = label
    }
    val info = PackageInfo().apply {
        packageName = pkg
        applicationInfo = appInfo
    }
    val shadowPm = shadowOf(app.packageManager)
    shadowPm.installPackage(info)
    for (cls in launcherActivities) {
        shadowPm.addActivityIfNotPresent(ComponentName(pkg, cls)).nonLocalizedLabel = label
        shadowPm.addIntentFilterForActivity(
            ComponentName(pkg, cls),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}

/** Writes a file (with parents) holding the given bytes, or size filler bytes. */
fun File.write(relative: String, bytes: ByteArray = ByteArray(2048) { 7 }): File =
    File(this, relative).also {
        it.parentFile?.mkdirs()
        it.writeBytes(bytes)
    }

/** A media pack: media/<game>/{boxFront.png, logo.png, video.mp4} for each game, and a metadata file. */
fun File.mediaPack(metadata: String, vararg games: String): File {
    for (game in games) {
        write("media/$game/boxFront.png")
        write("media/$game/logo.png")
        write("media/$game/video.mp4")
    }
    write("metadata.pegasus.txt", metadata.toByteArray())
    return this
}

/** Every view below (and including) this one. */
fun android.view.View.allViews(): List<android.view.View> =
    listOf(this) + if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** Every view below (and including) this one that is a T. */
inline fun <reified T : android.view.View> android.view.View.viewsOf(): List<T> = allViews().filterIsInstance<T>()

/** The first TextView or Button below this view whose text starts with the given prefix. */
fun android.view.View.textView(prefix: String): android.widget.TextView =
    viewsOf<android.widget.TextView>().first { it.text.toString().startsWith(prefix) }

/** Runs what was posted to the main looper. */
fun idleMain() = shadowOf(android.os.Looper.getMainLooper()).idle()

fun latestDialog(): android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
