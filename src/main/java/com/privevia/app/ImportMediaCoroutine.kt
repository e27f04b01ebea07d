/*
 * Imports a batch of picked URIs into one category node, reloads the data, and reports how many
 * imports succeeded.
 */
package com.privevia.app

import android.net.Uri
import com.privevia.app.data.CategoryNodeEntity

internal class ImportMediaCoroutine(
    private val uris: List<Uri>,
    private val activity: MainActivity,
    private val node: CategoryNodeEntity
) {
    suspend fun run() {
        // Duplicate URIs are dropped first, and each true result from importUri counts once; [a,
        // a, b] with b failing gives 1.
        val imported = uris.distinct().count { uri ->
            activity.importUri(node, uri)
        }
        activity.reloadNow()
        if (imported > 0) {
            activity.toast(activity.state.t("已导入 $imported 个文件", "Imported $imported files"))
        }
    }
}
