package com.quadatia.launcher3ds

import android.widget.Toast
import com.quadatia.launcher3ds.model.PlatformType
import kotlin.jvm.internal.Lambda

internal class MainActivityOnPickCustomInstalledAppRequested1(private val platform: PlatformType, private val activity: MainActivity) : Lambda<Unit>(2), (String, String) -> Unit {

    override fun invoke(chosenPkg: String, appLabel: String) {
        // Every platform other than N3DS takes the NDS branch, including any added later.
        if (platform == PlatformType.N3DS) {
            activity.onSelect3dsEmulator(chosenPkg)
        } else {
            activity.onSelectNdsEmulator(chosenPkg)
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(activity.dialogContext(), "已成功绑定模拟器：" + appLabel, 0).show()
    }
}
