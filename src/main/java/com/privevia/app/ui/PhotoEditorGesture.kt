/*
 * Runs one editor touch gesture, from the first down until every pointer is lifted, against
 * Compose state passed in by the caller. Two or more fingers pinch-zoom and pan the view, and
 * cancel any item drag in progress. One finger pans a zoomed view in the View tool. In other
 * tools, one finger drives beginDrag, then updateDrag on each move, then finishDrag on release. A
 * tap in the Select tool hit-tests the operations, then the crop rect, to set the selection.
 */
package com.privevia.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize

internal suspend fun AwaitPointerEventScope.handlePhotoEditorGesture(
    operations: SnapshotStateList<EditorOperation>,
    activeOperation: MutableState<EditorOperation?>,
    cropDraft: MutableState<Rect?>,
    dragAction: MutableState<EditorDragAction?>,
    dragInitialOperation: MutableState<EditorOperation?>,
    dragInitialCrop: MutableState<Rect?>,
    canvasSize: MutableState<IntSize>,
    editorPan: MutableState<Offset>,
    editorZoom: MutableState<Float>,
    activeTool: MutableState<EditorTool>,
    dragStartPoint: MutableState<Offset>,
    cropRect: MutableState<Rect?>,
    cropSelected: MutableState<Boolean>,
    selectedOperationIndex: MutableState<Int?>,
    selectedColor: MutableState<Color>,
    baseBitmap: MutableState<Bitmap?>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val firstDown = awaitFirstDown(requireUnconsumed = false)
    val slop = viewConfiguration.touchSlop
    var singleStart = firstDown.position
    var singleCurrent = firstDown.position
    val startCentroid = firstDown.position
    var lastCentroid = startCentroid
    var lastDistance = 0f
    var multiTouch = false
    var panning = false
    var draggingItem = false
    do {
        // The Final pass sees each event after other pointer handlers have had their turn.
        val event = awaitPointerEvent(PointerEventPass.Final)
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            val centroid = pointerCentroid(pressed.map { it.position })
            val distance = pointerDistance(pressed.map { it.position }, centroid)
            // multiTouch is never reset, so after a pinch, lifting back to one finger neither
            // resumes a drag or pan nor counts as a tap at release.
            if (!multiTouch) {
                multiTouch = true
                if (draggingItem) {
                    cancelDrag(activeOperation, cropDraft, dragAction, dragInitialOperation, dragInitialCrop)
                    draggingItem = false
                }
            }
            // lastDistance is 0 on the first pinch frame, so zoom only changes from the second
            // frame on; both checks keep the ratio finite and nonzero.
            if (lastDistance > 0f && distance > 0f) {
                val oldZoom = readEditorZoom(editorZoom)
                val canvasCenter = Offset(readCanvasSize(canvasSize).width / 2f, readCanvasSize(canvasSize).height / 2f)
                // Zoom around the pinch: the image point under the previous centroid follows the new centroid.
                val focus = (lastCentroid - canvasCenter - readEditorPan(editorPan)) / oldZoom
                // The zoom scales by the change in finger spread: oldZoom 2, distance 150,
                // lastDistance 100 gives 3, then it is kept within 1 to 5.
                val nextZoom = (oldZoom * distance / lastDistance).coerceIn(1f, 5f)
                writeEditorZoom(editorZoom, nextZoom)
                // Solving for pan puts the focus point under the new centroid; clampEditorPan then
                // limits it for the new zoom.
                writeEditorPan(editorPan, clampEditorPan(readCanvasSize(canvasSize), centroid - canvasCenter - focus * nextZoom, nextZoom))
            }
            pressed.forEach(PointerInputChange::consume)
            lastDistance = distance
            lastCentroid = centroid
        } else {
            val change = pressed.singleOrNull()
            if (change != null && !multiTouch) {
                if (readActiveTool(activeTool) == EditorTool.View) {
                    // Panning needs zoom above 1 and movement past slop from the start point; once
                    // started, it continues without rechecking slop.
                    if (readEditorZoom(editorZoom) > 1f && ((change.position - singleStart).getDistance() > slop || panning)) {
                        panning = true
                        // The delta is taken from the previous event's position, not the start, so
                        // each event moves the pan by only the latest motion.
                        writeEditorPan(editorPan, clampEditorPan(readCanvasSize(canvasSize), readEditorPan(editorPan) + change.position - singleCurrent, readEditorZoom(editorZoom)))
                        change.consume()
                    }
                } else {
                    // The drag starts once the finger leaves the slop radius, but beginDrag gets
                    // the down point in image coordinates, so the drag is anchored where the
                    // finger first touched.
                    if (!draggingItem && (change.position - singleStart).getDistance() > slop) {
                        beginDrag(
                            operations = operations,
                            dragPointer = dragStartPoint,
                            activeOperation = dragInitialOperation,
                            dragStartRect = dragInitialCrop,
                            activeTool = activeTool,
                            cropRect = cropRect,
                            cropDragging = cropSelected,
                            selectedIndex = selectedOperationIndex,
                            dragAction = dragAction,
                            dragNewCrop = cropDraft,
                            canvasSize = canvasSize,
                            selectedColor = selectedColor,
                            dragOperation = activeOperation,
                            offset = viewToImage(readCanvasSize(canvasSize), readEditorZoom(editorZoom), readEditorPan(editorPan), singleStart),
                        )
                        draggingItem = true
                    }
                    if (draggingItem) {
                        // Every later single-finger move feeds updateDrag the pointer in image
                        // coordinates.
                        updateDrag(
                            operations = operations,
                            dragPointer = dragStartPoint,
                            dragAction = dragAction,
                            dragOperation = activeOperation,
                            selectedIndex = selectedOperationIndex,
                            activeOperation = dragInitialOperation,
                            canvasSize = canvasSize,
                            dragStartRect = dragInitialCrop,
                            cropRect = cropRect,
                            dragNewCrop = cropDraft,
                            offset = viewToImage(readCanvasSize(canvasSize), readEditorZoom(editorZoom), readEditorPan(editorPan), change.position),
                        )
                        change.consume()
                    }
                }
                // Updated on every single-finger event in both tool branches, so a pan that starts
                // late still gets a correct delta.
                singleCurrent = change.position
            }
        }
    } while (event.changes.any { it.pressed })
    // Only a drag that survived to release is finished; one cancelled by a second finger was
    // already reset through cancelDrag.
    if (draggingItem) {
        finishDrag(
            operations = operations,
            dragAction = dragAction,
            dragOperation = activeOperation,
            selectedIndex = selectedOperationIndex,
            cropDragging = cropSelected,
            activeTool = activeTool,
            baseBitmap = baseBitmap,
            dragNewCrop = cropDraft,
            cropRect = cropRect,
            activeOperation = dragInitialOperation,
            dragStartRect = dragInitialCrop,
        )
    } else if (!multiTouch && !panning && readActiveTool(activeTool) == EditorTool.Select) {
        // A tap is judged at its down point, mapped from view to image coordinates.
        val imagePoint = viewToImage(readCanvasSize(canvasSize), readEditorZoom(editorZoom), readEditorPan(editorPan), singleStart)
        val hit = hitOperationIndex(operations, imagePoint, readCanvasSize(canvasSize))
        writeSelectedOperationIndex(selectedOperationIndex, hit)
        // An operation hit takes priority; the crop rect is selected only when no operation was
        // hit and the point lies inside it.
        writeCropSelected(cropSelected, hit == null && readCropRect(cropRect)?.contains(imagePoint) == true)
    }
}
