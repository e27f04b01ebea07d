/*
 * Saves an edited bitmap as a new photo off the main thread. On success it backs up, reloads and
 * shows a toast; on failure it shows a message dialog.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.ui.AppDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.saveEditedPhoto(bitmap: android.graphics.Bitmap, source: PhotoRecordEntity) {
    val now = System.currentTimeMillis()
    val result = withContext(Dispatchers.IO) {
        saveEditedPhotoResult(now, source, bitmap)
    }
    // The bitmap is recycled after both success and failure, so callers must not reuse it.
    bitmap.recycle()
    result.onSuccess {
        backupDatabaseNow()
        reloadNow()
        toast(state.t("编辑后的图片已保存到当前节点", "Edited image saved to the current node"))
    }.onFailure { error ->
        state.dialog =
            AppDialog.Message(
                state.t("保存编辑图片失败", "Failed to Save Edited Image"),
                error.message ?: ""
            )
    }
}
