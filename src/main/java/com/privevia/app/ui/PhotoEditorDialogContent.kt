/*
 * Lays out the photo editor screen and wires its controls to editor state owned by the caller.
 * Every piece of state arrives as a MutableState, so gestures, drawing and buttons all read and
 * write the same values. The pointer loop passes them to handlePhotoEditorGesture, the Canvas
 * redraws from operations, crop and drag state, and the tool and colour rows change activeTool and
 * selectedColor. Save and Share launch work in the given scope with the base bitmap, the
 * operations and the crop. Small accessor functions read or write single states for code
 * elsewhere.
 */
package com.privevia.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.privevia.app.data.PhotoRecordEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What the current drag does; set by beginDrag, used by updateDrag and finishDrag. */
enum class EditorDragAction {
    Create,
    MoveOperation,
    ResizeOperation,
    MoveCrop,
    ResizeCrop,
    NewCrop,
}

/** The photo's bitmap, or the one at filePath when given; null when it cannot be decoded. */
internal fun loadEditorPhotoBitmap(context: Context, photo: PhotoRecordEntity, filePath: String?): Bitmap? =
    decodeEditorBitmap(context, filePath ?: photo.filePath)

/**
 * Each accessor only reads or writes .value. A write is a snapshot-state change, so composables
 * that read the state recompose.
 */
internal fun readEditorZoom(zoom: MutableState<Float>): Float = zoom.value
internal fun writeEditorZoom(zoom: MutableState<Float>, value: Float) { zoom.value = value }
internal fun readEditorPan(pan: MutableState<Offset>): Offset = pan.value
internal fun writeEditorPan(pan: MutableState<Offset>, value: Offset) { pan.value = value }
internal fun readCanvasSize(canvasSize: MutableState<IntSize>): IntSize = canvasSize.value
internal fun readActiveTool(activeTool: MutableState<EditorTool>): EditorTool = activeTool.value
internal fun readCropRect(cropRect: MutableState<Rect?>): Rect? = cropRect.value
internal fun writeSelectedOperationIndex(selectedIndex: MutableState<Int?>, value: Int?) { selectedIndex.value = value }
internal fun writeCropSelected(cropSelected: MutableState<Boolean>, value: Boolean) { cropSelected.value = value }

/**
 * The editor's screen: the photo with its annotations, crop and selection (zoomed and panned by
 * the gesture handler), the tools, colours and the undo, reset-crop, cancel, save and share
 * buttons. Image coordinates are normalized to 0..1.
 */
@Composable
internal fun PhotoEditorDialogContent(
    state: PriveViaState,
    operations: SnapshotStateList<EditorOperation>,
    cropRect: MutableState<Rect?>,
    originalBitmap: MutableState<Bitmap?>,
    baseBitmap: MutableState<Bitmap?>,
    scope: CoroutineScope,
    actions: PriveViaActions,
    photo: PhotoRecordEntity,
    dismissHandled: MutableState<Boolean>,
    selectedIndex: MutableState<Int?>,
    activeTool: MutableState<EditorTool>,
    textPosition: MutableState<Offset?>,
    textInput: MutableState<String>,
    showTextDialog: MutableState<Boolean>,
    cropDragging: MutableState<Boolean>,
    selectedColor: MutableState<Color>,
    canvasSize: MutableState<IntSize>,
    dragPointer: MutableState<Offset>,
    dragAction: MutableState<EditorDragAction?>,
    dragStartRect: MutableState<Rect?>,
    dragOperation: MutableState<EditorOperation?>,
    dragNewCrop: MutableState<Rect?>,
    activeOperation: MutableState<EditorOperation?>,
    pan: MutableState<Offset>,
    zoom: MutableState<Float>,
) {
    // saving belongs to this composition alone. It disables Save and Share while one of them runs
    // and is handed to the launched work.
    val saving = remember { mutableStateOf(false) }
    // Read once per composition. The !! in both button handlers relies on those buttons being
    // disabled while this is null.
    val base = baseBitmap.value
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel marks the dismissal as handled before clearing state.photoEditor, which
            // closes the editor.
            TextButton(onClick = {
                dismissHandled.value = true
                state.photoEditor = null
            }) { with(CancelLabel(state)) { Label() } }
            TextButton(onClick = { undo(operations, cropRect, selectedIndex, originalBitmap, baseBitmap) }) {
                with(UndoLabel(state)) { Label() }
            }
            // A weighted spacer pushes Share and Save to the right end of the bar.
            Box(Modifier.weight(1f))
            TextButton(
                enabled = base != null && !saving.value,
                onClick = {
                    saving.value = true
                    scope.launch { ShareEditedPhoto(base!!, operations, cropRect, actions, photo, state, saving)() }
                },
            ) { with(ShareLabel(state)) { Label() } }
            // Save also sets dismissHandled, which Share does not.
            Button(
                enabled = base != null && !saving.value,
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
                onClick = {
                    saving.value = true
                    dismissHandled.value = true
                    scope.launch { SaveEditedPhoto(base!!, operations, cropRect, actions, photo, state, saving)() }
                },
            ) { with(SaveLabel(state)) { Label() } }
        }
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Until the base bitmap has loaded, the image area shows only a spinner and no gesture
            // handlers are attached.
            if (base == null) {
                CircularProgressIndicator(color = Color.White)
            } else {
                // width/height keeps the box at the image's proportions; for example, a 4000×3000
                // bitmap gives 1.333. The height is clamped to at least 1 so the division cannot
                // be by zero.
                val ratio = base.width.toFloat() / base.height.coerceAtLeast(1)
                // canvasSize holds the unzoomed box size in pixels. Gesture and tap code combine
                // it with zoom and pan to map touches into normalized image coordinates.
                Box(
                    Modifier
                        .aspectRatio(ratio)
                        .onSizeChanged { canvasSize.value = it }
                        .pointerInput(photo.id) {
                            // The pointerInput is keyed on photo.id, so the loop restarts when
                            // another photo is opened. Each pass hands every shared state to
                            // handlePhotoEditorGesture, which awaits pointer events inside this
                            // scope.
                            awaitPointerEventScope {
                                while (true) {
                                    handlePhotoEditorGesture(
                                        operations, dragOperation, dragNewCrop, dragAction, activeOperation,
                                        dragStartRect, canvasSize, pan, zoom, activeTool, dragPointer, cropRect,
                                        cropDragging, selectedIndex, selectedColor, baseBitmap,
                                    )
                                }
                            }
                        }
                        .pointerInput(photo.id) {
                            // A second pointerInput runs tap detection alongside the gesture loop.
                            // A tap matters only with the Text tool: the view position becomes an
                            // image position and the text dialog opens with empty input.
                            detectTapGestures { position ->
                                if (activeTool.value == EditorTool.Text) {
                                    textPosition.value = viewToImage(canvasSize.value, zoom.value, pan.value, position)
                                    textInput.value = ""
                                    showTextDialog.value = true
                                }
                            }
                        },
                ) {
                    // graphicsLayer scales and shifts the finished drawing. Drawing code therefore
                    // works in unzoomed canvas size while the user sees the zoomed, panned view.
                    Canvas(
                        Modifier.fillMaxSize().graphicsLayer {
                            scaleX = zoom.value
                            scaleY = zoom.value
                            translationX = pan.value.x
                            translationY = pan.value.y
                        },
                    ) {
                        // The bitmap is stretched to the canvas. Because the box has the bitmap's
                        // aspect ratio, this is a uniform scale.
                        drawImage(base.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()), dstOffset = IntOffset.Zero)
                        // dragOperation is drawn on top of the stored operations. The crop overlay
                        // prefers dragNewCrop while a new crop is being dragged, and otherwise
                        // uses cropRect.
                        drawIntoCanvas { drawEditorOperations(it.nativeCanvas, size, operations, dragOperation.value) }
                        (dragNewCrop.value ?: cropRect.value)?.let { drawCropOverlay(it, size) }
                        // The selection outline appears only when selectedIndex points at an
                        // existing operation. getOrNull turns an out-of-range index into no
                        // outline.
                        selectedIndex.value?.let { operations.getOrNull(it) }
                            ?.let { operationBounds(it, canvasSize.value) }
                            ?.let { drawSelectionOverlay(it, size) }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One button per EditorTool entry, in declaration order. The active one uses the
            // primary colour.
            EditorTool.entries.forEach { tool ->
                val active = activeTool.value == tool
                // Choosing any tool other than Select clears the selection. Tapping Select while
                // it is active switches to View, and that clears it too.
                Button(
                    onClick = {
                        // Select's button reads Done while it is active and goes back to viewing.
                        activeTool.value = if (active && tool == EditorTool.Select) EditorTool.View else tool
                        if (activeTool.value != EditorTool.Select) selectedIndex.value = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (active) primary else soft,
                        contentColor = if (active) Color.White else ink,
                    ),
                ) { with(PhotoEditorToolLabel(tool, state, activeTool)) { invoke() } }
            }
            // Reset only clears the crop rectangle; the annotations are kept.
            TextButton(onClick = { cropRect.value = null }) { with(PhotoEditorResetLabel(state)) { invoke() } }
        }
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        ) {
            // The chosen colour gets a 3 dp primary border and the others a 1 dp muted one.
            // Tapping a swatch only sets selectedColor.
            editorColors.forEach { color ->
                Box(
                    Modifier
                        .size(30.dp)
                        .background(color, CircleShape)
                        .border(if (color == selectedColor.value) 3.dp else 1.dp, if (color == selectedColor.value) primary else muted, CircleShape)
                        .clickable { selectedColor.value = color },
                )
            }
        }
    }
}
