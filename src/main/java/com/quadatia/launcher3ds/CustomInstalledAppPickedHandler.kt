/*
 * Receives a chosen app package and label, binds the package as the 3DS emulator when the platform
 * is N3DS and as the NDS emulator for any other platform, then confirms with a toast naming the
 * label.
 */
package com.quadatia.launcher3ds

import android.widget.Toast
import com.quadatia.launcher3ds.model.PlatformType

internal class CustomInstalledAppPickedHandler(private val platform: PlatformType, private val activity: MainActivity) : (String, String) -> Unit {

    override fun invoke(chosenPkg: String, appLabel: String) {
        if (platform == PlatformType.N3DS) {
            activity.onSelect3dsEmulator(chosenPkg)
        } else {
            activity.onSelectNdsEmulator(chosenPkg)
        }
        Toast.makeText(activity.dialogContext(), "已成功绑定模拟器：" + appLabel, Toast.LENGTH_SHORT).show()
    }
}
