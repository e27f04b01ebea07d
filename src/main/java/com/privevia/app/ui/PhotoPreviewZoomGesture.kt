/*
 * Tracks a single gesture from the first down until every pointer lifts. While two or more
 * pointers are pressed, it sets zoomGestureActive, which disables the page's transformable. It
 * then applies the spread ratio to the shared scale and the centroid movement to the shared
 * offset.
 */
package com.privevia.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.sqrt

// Pinch zoom: scales by the change in the pressed pointers' average distance from their centroid
// and pans by the centroid's movement.
internal suspend fun AwaitPointerEventScope.zoomGesture(
    zoomGestureActive: MutableState<Boolean>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // With requireUnconsumed set to false, the gesture still starts if another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    // A spread of zero and a null centroid mean there is no baseline yet, so the first event with
    // two or more pointers only records one.
    var lastSpread = 0f
    var lastCentroid: Offset? = null
    while (true) {
        // The Final pass sees each event after the Initial and Main passes.
        val event = awaitPointerEvent(PointerEventPass.Final)
        val pressedPointers = event.changes.filter { it.pressed }
        if (pressedPointers.size >= 2) {
            zoomGestureActive.value = true
            val centroid = Offset(
                x = pressedPointers.sumOf { it.position.x.toDouble() }.toFloat() / pressedPointers.size,
                y = pressedPointers.sumOf { it.position.y.toDouble() }.toFloat() / pressedPointers.size,
            )
            val spread = pressedPointers.sumOf {
                val dx = it.position.x - centroid.x
                val dy = it.position.y - centroid.y
                sqrt((dx * dx) + (dy * dy)).toDouble()
            }.toFloat() / pressedPointers.size
            val previousCentroid = lastCentroid
            // For example, spread going from 100 to 150 at scale 2 gives 3. The lastSpread check
            // avoids dividing by zero when the pointers coincide.
            if (previousCentroid != null && lastSpread > 0f) {
                val nextScale = (scale.value * spread / lastSpread).coerceIn(1f, 5f)
                scale.value = nextScale
                offset.value = if (nextScale == 1f) Offset.Zero else offset.value + (centroid - previousCentroid)
                pressedPointers.forEach { it.consume() }
            }
            lastCentroid = centroid
            lastSpread = spread
        } else {
            // Clearing the baseline when fewer than two pointers are pressed means that adding a
            // finger back records a new baseline instead of jumping.
            lastSpread = 0f
            lastCentroid = null
        }
        // The loop ends only when no pointer is pressed, and the active flag is cleared at that
        // point.
        if (event.changes.none { it.pressed }) {
            zoomGestureActive.value = false
            break
        }
    }
}
