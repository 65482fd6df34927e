// Stand-in for androidx.core's FileProvider (androidx.core is not served here): only getUriForFile, which EmulatorLauncher calls.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    /**
     * Returns content://<authority>/root/<absolute path> for the file, each path segment encoded.
     */
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val builder = Uri.Builder().scheme("content").authority(authority).appendPath("root")
        file.canonicalPath.split('/').filter { it.isNotEmpty() }.forEach { builder.appendPath(it) }
        return builder.build()
    }
}
