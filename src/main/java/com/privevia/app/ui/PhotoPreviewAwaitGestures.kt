/*
 * Runs the pinch-zoom handler once per gesture and restarts it after each one ends, all against
 * the same caller-owned scale, offset and activity flag.
 */
package com.privevia.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitPhotoGestures(
    zoomGestureActive: MutableState<Boolean>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    awaitEachGesture {
        zoomGesture(zoomGestureActive, scale, offset)
    }
}
