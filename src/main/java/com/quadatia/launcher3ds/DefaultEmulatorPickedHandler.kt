/*
 * Receives a picked app package and label, stores the package in the activity's repository as the
 * default 3DS or NDS emulator according to the platform, then plays a select sound and shows a
 * toast naming the label.
 */
package com.quadatia.launcher3ds

import android.content.Context
import android.widget.Toast
import com.quadatia.launcher3ds.audio.SoundEffectEngine
import com.quadatia.launcher3ds.model.PlatformType

internal class DefaultEmulatorPickedHandler(private val platform: PlatformType, private val activity: MainActivity, private val ctx: Context) : (String, String) -> Unit {

    override fun invoke(chosenPkg: String, appLabel: String) {
        // Every platform other than N3DS writes the NDS default.
        if (platform == PlatformType.N3DS) {
            activity.repo.setDefault3dsEmulatorPkg(chosenPkg)
        } else {
            activity.repo.setDefaultNdsEmulatorPkg(chosenPkg)
        }
        // The sound and toast run only after the repository write returns.
        SoundEffectEngine.playSelectApplet()
        Toast.makeText(ctx, "已设为默认模拟器：" + appLabel, Toast.LENGTH_SHORT).show()
    }
}
