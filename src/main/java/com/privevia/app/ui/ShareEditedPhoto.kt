/*
 * Renders the edited photo on a background dispatcher and passes it to actions.shareEditedPhoto.
 * If rendering fails, a message dialog shows the exception text. The editor stays open after
 * either outcome.
 */
package com.privevia.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

import com.privevia.app.data.PhotoRecordEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareEditedPhoto(
    private val base: Bitmap,
    private val operations: SnapshotStateList<EditorOperation>,
    private val cropRect: MutableState<Rect?>,
    private val actions: PriveViaActions,
    private val photo: PhotoRecordEntity,
    private val state: PriveViaState,
    private val saving: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        runCatching {
            // CropBitmapRender calls renderEditedBitmap the same way SaveBitmapRender does.
            withContext(Dispatchers.Default) { CropBitmapRender(base, operations, cropRect)() }
        }
            .onSuccess { actions.shareEditedPhoto(photo, it) }
            .onFailure {
                state.dialog = AppDialog.Message(
                    state.t("分享图片失败", "Share Photo Failed"),
                    it.message.orEmpty()
                )
            }
        // Cleared after success and after failure, whereas SaveEditedPhoto clears it only on
        // failure.
        saving.value = false
    }
}
