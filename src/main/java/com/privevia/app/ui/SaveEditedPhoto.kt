/*
 * Renders the edited photo on a background dispatcher, then either saves it or reports the error.
 * On success the bitmap goes to actions.saveEditedPhoto and the editor closes. On failure the
 * saving flag is cleared, the editor closes, and a message dialog shows the exception text, which
 * is empty when there is none.
 */
package com.privevia.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

import com.privevia.app.data.PhotoRecordEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveEditedPhoto(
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
            // Dispatchers.Default runs the bitmap work off the calling thread, and runCatching
            // catches any exception it throws.
            withContext(Dispatchers.Default) { SaveBitmapRender(base, operations, cropRect)() }
        }
            .onSuccess {
                actions.saveEditedPhoto(photo, it)
                state.photoEditor = null
            }
            .onFailure {
                // The saving flag is reset only on this path. On success it stays true.
                saving.value = false
                state.photoEditor = null
                state.dialog = AppDialog.Message(
                    state.t("编辑图片失败", "Photo Edit Failed"),
                    it.message.orEmpty()
                )
            }
    }
}
