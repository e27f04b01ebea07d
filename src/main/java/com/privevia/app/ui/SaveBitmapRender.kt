/*
 * Builds the bitmap to be saved from the base image, the operation list and the crop, through
 * renderEditedBitmap.
 */
package com.privevia.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

internal class SaveBitmapRender(
    private val base: Bitmap,
    private val operations: SnapshotStateList<EditorOperation>,
    private val cropRect: MutableState<Rect?>
) {
    /**
     * The crop is read from cropRect on each call, not when the object is built.
     */
    operator fun invoke(): Bitmap = renderEditedBitmap(base, operations, cropRect.value)
}
