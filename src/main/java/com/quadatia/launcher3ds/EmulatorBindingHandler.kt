/*
 * Callback run with a newly picked emulator package: it saves the binding for one platform, then
 * relabels the apply button and confirms with a toast.
 */
package com.quadatia.launcher3ds

import android.widget.Button
import android.widget.Toast

import com.quadatia.launcher3ds.model.PlatformDefinition

internal class EmulatorBindingHandler(
    private val activity: MainActivity,
    private val plat: PlatformDefinition,
    private val applyButton: Button,
    private val ctx: MainActivity
) : (String) -> Unit {
    override fun invoke(newPkg: String) {
        // Saves before any UI change, keyed by the platform id rather than its display name.
        activity.repo.setPlatformEmulator(plat.id, newPkg)
        // Fall back to the package name when the app has no usable label
        val label = activity.queryAppLabel(newPkg)
        val display = if (label.isNotBlank()) label else newPkg
        applyButton.text = "🎮 $display"
        Toast.makeText(ctx, "已为 ${plat.name} 绑定模拟器：$display", Toast.LENGTH_SHORT).show()
    }
}
