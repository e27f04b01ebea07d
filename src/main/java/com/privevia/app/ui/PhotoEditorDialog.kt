/*
 * Runs a full-screen photo editor: it decodes a size-capped copy of the photo off the main thread,
 * keeps that decode as originalBitmap and a mutable copy as baseBitmap, and layers a list of
 * EditorOperation values on top. Every operation, crop rectangle and pointer position lives in
 * normalized 0..1 image coordinates, so the same list draws at canvas size on screen and at bitmap
 * size on export. A gesture runs beginDrag, then updateDrag repeatedly, then finishDrag or
 * cancelDrag, and all of them share the drag MutableState holders. Mosaics are written into
 * baseBitmap when committed, and undo rebuilds them from originalBitmap.
 */
package com.privevia.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.cos
import kotlin.math.sin

/**
 * Palette offered to the editor; index 2 is the default drawing colour chosen for selectedColor
 * below.
 */
internal val editorColors = listOf(
    Color.White,
    Color(0xFFFF4D4F),
    Color(0xFFFFD43B),
    Color(0xFF52C41A),
    Color(0xFF1677FF),
    Color.Black,
)

/**
 * Owns all editor state and hands it down to PhotoEditorDialogContent. Holders keyed on photo.id
 * (bitmaps, operations, crop) reset when another photo is opened. The tool, zoom, pan, colour and
 * drag holders use an unkeyed remember, so they carry over.
 */
@Composable
fun PhotoEditorDialog(state: PriveViaState, actions: PriveViaActions, photo: PhotoRecordEntity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as null and reloads whenever photo.id changes; the decode runs on Dispatchers.IO so
    // the UI thread never blocks on file access.
    val loadedOriginalBitmap by produceState<Bitmap?>(null, photo.id) {
        value = withContext(Dispatchers.IO) { loadEditorPhotoBitmap(context, photo, null) }
    }
    // Untouched decode, kept only so undo can replay the remaining mosaics from a clean image.
    val originalBitmap = remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    // Working image that accumulates committed mosaics; every render and export starts from this
    // bitmap.
    val baseBitmap = remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    val operations = remember(photo.id) { mutableStateListOf<EditorOperation>() }
    val cropRect = remember(photo.id) { mutableStateOf<Rect?>(null) }
    val cropDragging = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val dragStartRect = remember { mutableStateOf<Rect?>(null) }
    val textPosition = remember { mutableStateOf<Offset?>(null) }
    val textInput = remember { mutableStateOf("") }
    val showTextDialog = remember { mutableStateOf(false) }
    // While true, the outer dialog's dismiss request leaves state.photoEditor as it is;
    // PhotoEditorDialogContent receives the holder and decides when to set it.
    val dismissHandled = remember { mutableStateOf(false) }
    val selectedColor = remember { mutableStateOf(editorColors[2]) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { mutableStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }

    // Copies the loaded bitmap into a mutable ARGB_8888 base, so later mosaics never paint onto
    // originalBitmap.
    LaunchedEffect(loadedOriginalBitmap) {
        loadedOriginalBitmap?.let { loaded ->
            originalBitmap.value = loaded
            baseBitmap.value = loaded.copy(Bitmap.Config.ARGB_8888, true)
        }
    }
    // Drops both bitmap references when the dialog leaves composition; the bitmaps are released to
    // the garbage collector, not recycled here.
    DisposableEffect(Unit) {
        onDispose {
            originalBitmap.value = null
            baseBitmap.value = null
        }
    }
    val activeTool = remember { mutableStateOf(EditorTool.View) }
    val activeOperation = remember { mutableStateOf<EditorOperation?>(null) }

    // Transient gesture state: the in-progress new operation, a pending crop, the pointer where
    // the drag started and the kind of drag under way. Only beginDrag, updateDrag, finishDrag and
    // cancelDrag write these.
    val dragOperation = remember { mutableStateOf<EditorOperation?>(null) }
    val dragNewCrop = remember { mutableStateOf<Rect?>(null) }
    val dragPointer = remember { mutableStateOf(Offset.Zero) }
    val dragAction = remember { mutableStateOf<EditorDragAction?>(null) }

    // usePlatformDefaultWidth = false lets the editor content span the whole window instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = { if (!dismissHandled.value) state.photoEditor = null },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        PhotoEditorDialogContent(
            state = state,
            operations = operations,
            cropRect = cropRect,
            originalBitmap = originalBitmap,
            baseBitmap = baseBitmap,
            scope = scope,
            actions = actions,
            photo = photo,
            dismissHandled = dismissHandled,
            selectedIndex = selectedIndex,
            activeTool = activeTool,
            textPosition = textPosition,
            textInput = textInput,
            showTextDialog = showTextDialog,
            cropDragging = cropDragging,
            selectedColor = selectedColor,
            canvasSize = canvasSize,
            dragPointer = dragPointer,
            dragAction = dragAction,
            dragStartRect = dragStartRect,
            dragOperation = dragOperation,
            dragNewCrop = dragNewCrop,
            activeOperation = activeOperation,
            pan = pan,
            zoom = zoom,
        )
    }

    // The text prompt is a separate AlertDialog shown over the editor; textPosition must already
    // be set by the canvas tap that opened it.
    if (showTextDialog.value) {
        AlertDialog(
            onDismissRequest = { showTextDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val position = textPosition.value
                        if (position != null && textInput.value.isNotBlank()) {
                            // Newlines become spaces because drawEditorOperations renders each
                            // label with a single drawText call, which draws one line. Blank input
                            // or a missing position just closes the prompt. textInput is not
                            // cleared, so the next prompt starts with the previous text.
                            operations.add(
                                EditorOperation.TextLabel(
                                    position = position,
                                    text = textInput.value.trim().replace('\n', ' '),
                                    color = selectedColor.value,
                                ),
                            )
                            // The new label is selected and the tool switches to Select, so the
                            // label can be moved or resized at once.
                            selectedIndex.value = operations.lastIndex
                            cropDragging.value = false
                            activeTool.value = EditorTool.Select
                        }
                        showTextDialog.value = false
                    },
                ) { Text(state.t("确定", "OK")) }
            },
            dismissButton = { TextButton(onClick = { showTextDialog.value = false }) { Text(state.t("取消", "Cancel")) } },
            title = { Text(state.t("添加文字", "Add Text")) },
            text = {
                OutlinedTextField(
                    value = textInput.value,
                    onValueChange = { textInput.value = it },
                    label = { Text(state.t("输入文字", "Enter text")) },
                    singleLine = false,
                )
            },
        )
    }
}

/**
 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
 * power-of-two inSampleSize. The sample doubles until both sides are at most 3072. Example: for
 * 8000x6000 the sample goes 1, 2, 4, since 8000/2 = 4000 is still too large and 8000/4 = 2000
 * fits, giving roughly 2000x1500. An unresolved URI or any thrown exception yields null.
 */
internal fun decodeEditorBitmap(context: android.content.Context, filePath: String): Bitmap? {
    return runCatching {
        val safeUri = SafeStorage.resolveUri(context, filePath) ?: return@runCatching null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        SafeStorage.openInputStream(context, safeUri)?.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
        var sample = 1
        val maxDimension = 3072
        while (bounds.outWidth / sample > maxDimension || bounds.outHeight / sample > maxDimension) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        SafeStorage.openInputStream(context, safeUri)?.use { stream -> BitmapFactory.decodeStream(stream, null, options) }
    }.getOrNull()
}

/**
 * Pixelates one normalized region and returns a new bitmap; source itself is left unchanged.
 * Bounds are clamped so the region is at least one pixel wide and tall. The block edge is max(8,
 * shorter side / 18). The region is shrunk to one sample per block, then stretched back with
 * filtering off, which keeps hard square blocks. Example: a 360x180 region gives block max(8, 10)
 * = 10 and a 36x18 sample, so the result shows 10-pixel blocks.
 */
private fun applyMosaic(source: Bitmap, rect: Rect): Bitmap {
    val mutable = source.copy(Bitmap.Config.ARGB_8888, true)
    val left = (rect.left * source.width).roundToInt().coerceIn(0, source.width - 1)
    val top = (rect.top * source.height).roundToInt().coerceIn(0, source.height - 1)
    val right = (rect.right * source.width).roundToInt().coerceIn(left + 1, source.width)
    val bottom = (rect.bottom * source.height).roundToInt().coerceIn(top + 1, source.height)
    val width = right - left
    val height = bottom - top
    val block = max(8, min(width, height) / 18)
    val sampleWidth = max(1, width / block)
    val sampleHeight = max(1, height / block)
    val region = Bitmap.createBitmap(source, left, top, width, height)
    val pixelated = Bitmap.createScaledBitmap(region, sampleWidth, sampleHeight, true)
    val canvas = Canvas(mutable)
    val destination = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = false }
    canvas.drawBitmap(pixelated, null, destination, paint)
    region.recycle()
    pixelated.recycle()
    return mutable
}

/**
 * Replays every Mosaic in list order onto a fresh copy of source. Each intermediate bitmap is
 * recycled as soon as the next one exists, and source itself is kept.
 */
private fun rebuildMosaicBase(source: Bitmap, operations: List<EditorOperation>): Bitmap {
    return operations.filterIsInstance<EditorOperation.Mosaic>().fold(source.copy(Bitmap.Config.ARGB_8888, true)) { bitmap, mosaic ->
        applyMosaic(bitmap, mosaic.rect).also { bitmap.recycle() }
    }
}

/**
 * Produces the export image. Non-mosaic operations are drawn at full bitmap resolution from their
 * normalized coordinates; mosaics are already part of base. An optional crop is then cut out.
 * Example: crop left 0.25 and right 0.75 on a 1000-pixel-wide image keeps columns 250 to 749.
 */
internal fun renderEditedBitmap(base: Bitmap, operations: List<EditorOperation>, crop: Rect?): Bitmap {
    val bitmap = base.copy(Bitmap.Config.ARGB_8888, true)
    drawEditorOperations(Canvas(bitmap), Size(bitmap.width.toFloat(), bitmap.height.toFloat()), operations, null)
    crop ?: return bitmap
    val left = (crop.left * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (crop.top * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
    val right = (crop.right * bitmap.width).roundToInt().coerceIn(left + 1, bitmap.width)
    val bottom = (crop.bottom * bitmap.height).roundToInt().coerceIn(top + 1, bitmap.height)
    // createBitmap returns a new cropped bitmap, so the full-size intermediate is recycled after
    // the copy.
    return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top).also { bitmap.recycle() }
}

/**
 * Shared by the on-screen canvas and the export. Coordinates are scaled by size, and stroke widths
 * scale with the shorter side (brushBase), so lines keep their relative thickness at any
 * resolution. The active operation is appended last, so it draws above committed ones.
 */
internal fun drawEditorOperations(canvas: Canvas, size: Size, operations: List<EditorOperation>, active: EditorOperation?) {
    val items = if (active == null) operations else operations + active
    val brushBase = minOf(size.width, size.height)
    items.forEach { operation ->
        when (operation) {
            is EditorOperation.Stroke -> {
                // A stroke with one point (a bare tap) draws nothing.
                if (operation.points.size > 1) {
                    // Example: widthFactor 0.008 on a 1000-pixel shorter side gives an 8 px line;
                    // editorPaint raises anything thinner to 2 px.
                    val paint = editorPaint(operation.color, brushBase * operation.widthFactor)
                    val path = Path().apply {
                        moveTo(operation.points.first().x * size.width, operation.points.first().y * size.height)
                        operation.points.drop(1).forEach { point -> lineTo(point.x * size.width, point.y * size.height) }
                    }
                    canvas.drawPath(path, paint)
                }
            }
            is EditorOperation.Arrow -> {
                val startX = operation.start.x * size.width
                val startY = operation.start.y * size.height
                val endX = operation.end.x * size.width
                val endY = operation.end.y * size.height
                val paint = editorPaint(operation.color, brushBase * operation.widthFactor)
                canvas.drawLine(startX, startY, endX, endY, paint)
                val angle = kotlin.math.atan2((endY - startY).toDouble(), (endX - startX).toDouble()).toFloat()
                // The head length is five line widths but at least 20 px; each barb is drawn back
                // from the tip at plus or minus 0.55 rad from the shaft angle. Example:
                // widthFactor 0.009 and brushBase 1000 give a 9 px line and a 45 px head.
                val head = max(20f, brushBase * operation.widthFactor * 5f)
                val spread = 0.55f
                val leftX = endX - head * cos(angle - spread)
                val leftY = endY - head * sin(angle - spread)
                val rightX = endX - head * cos(angle + spread)
                val rightY = endY - head * sin(angle + spread)
                val headPath = Path().apply {
                    moveTo(endX, endY)
                    lineTo(leftX, leftY)
                    moveTo(endX, endY)
                    lineTo(rightX, rightY)
                }
                canvas.drawPath(headPath, paint)
            }
            is EditorOperation.Circle -> {
                val left = min(operation.start.x, operation.end.x) * size.width
                val top = min(operation.start.y, operation.end.y) * size.height
                val right = max(operation.start.x, operation.end.x) * size.width
                val bottom = max(operation.start.y, operation.end.y) * size.height
                val paint = editorPaint(operation.color, brushBase * operation.widthFactor)
                canvas.drawOval(RectF(left, top, right, bottom), paint)
            }
            is EditorOperation.TextLabel -> {
                // The text size uses the same shorter-side scaling as stroke widths. FILL
                // overrides editorPaint's STROKE so glyphs are solid. drawText treats the position
                // as the left end of the baseline.
                val paint = editorPaint(operation.color, brushBase * operation.sizeFactor)
                paint.style = Paint.Style.FILL
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textSize = brushBase * operation.sizeFactor
                canvas.drawText(operation.text, operation.position.x * size.width, operation.position.y * size.height, paint)
            }
            is EditorOperation.Mosaic -> Unit
        }
    }
    // Committed mosaics are already in the bitmap, so only a mosaic still being dragged is shown,
    // as a translucent red box.
    if (active is EditorOperation.Mosaic) {
        val rect = RectF(active.rect.left * size.width, active.rect.top * size.height, active.rect.right * size.width, active.rect.bottom * size.height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.argb(90, 255, 77, 79)
            style = Paint.Style.FILL
        }
        canvas.drawRect(rect, paint)
    }
}

/**
 * Darkens everything outside the crop with four bands: full-width strips above and below, plus
 * left and right strips spanning only the crop's height, so no area is shaded twice. A 2 dp white
 * border is drawn around the crop.
 */
internal fun DrawScope.drawCropOverlay(rect: Rect, size: Size) {
    val left = rect.left * size.width
    val top = rect.top * size.height
    val right = rect.right * size.width
    val bottom = rect.bottom * size.height
    val shade = Color.Black.copy(alpha = 0.55f)
    drawRect(shade, topLeft = Offset(0f, 0f), size = Size(size.width, top))
    drawRect(shade, topLeft = Offset(0f, bottom), size = Size(size.width, size.height - bottom))
    drawRect(shade, topLeft = Offset(0f, top), size = Size(left, bottom - top))
    drawRect(shade, topLeft = Offset(right, top), size = Size(size.width - right, bottom - top))
    drawRect(
        Color.White,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        style = Stroke(width = 2.dp.toPx()),
    )
}

/**
 * Every operation starts from this paint; the width floor of 2 px keeps very thin strokes visible
 * on small bitmaps.
 */
private fun editorPaint(color: Color, width: Float): Paint {
    return Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        style = Paint.Style.STROKE
        strokeWidth = max(2f, width)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
}

private val Rect.topLeft: Offset
    get() = Offset(left, top)

/**
 * Arithmetic mean of the pointer positions; an empty list gives Offset.Zero instead of dividing by
 * zero.
 */
internal fun pointerCentroid(points: List<Offset>): Offset {
    if (points.isEmpty()) return Offset.Zero
    return Offset(
        points.sumOf { it.x.toDouble() }.toFloat() / points.size,
        points.sumOf { it.y.toDouble() }.toFloat() / points.size,
    )
}

/**
 * Mean straight-line distance of the points from the given centroid; an empty list returns 0.
 */
internal fun pointerDistance(
    points: List<Offset>,
    centroid: Offset,
): Float {
    if (points.isEmpty()) return 0f
    return points.sumOf { point ->
        val dx = point.x - centroid.x
        val dy = point.y - centroid.y
        kotlin.math.sqrt(dx * dx + dy * dy).toDouble()
    }.toFloat() / points.size
}

/**
 * Returns a normalized bounding box used for hit testing, the selection overlay and resizing. It
 * returns null before the canvas has a size, or for a stroke with no points.
 */
internal fun operationBounds(operation: EditorOperation, canvasSize: IntSize): Rect? {
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return null
    return when (operation) {
        is EditorOperation.Stroke -> if (operation.points.isEmpty()) {
            null
        } else {
            Rect(
                left = operation.points.minOf { it.x },
                top = operation.points.minOf { it.y },
                right = operation.points.maxOf { it.x },
                bottom = operation.points.maxOf { it.y },
            )
        }

        is EditorOperation.Arrow -> normalizedOperationRect(operation.start, operation.end)
        is EditorOperation.Circle -> normalizedOperationRect(operation.start, operation.end)
        is EditorOperation.TextLabel -> {
            // The label height is taken as sizeFactor in normalized height units. The width
            // guesses 0.62 of that height per character, converted to width units by height/width.
            // Example: 5 characters at 0.05 on a 1000x2000 canvas give 5 x 0.05 x 0.62 x 2 = 0.31.
            val textHeight = operation.sizeFactor
            val estimatedWidth = operation.text.length * textHeight * 0.62f * canvasSize.height / canvasSize.width
            // The box reaches one text height above the baseline and a quarter below it, to cover
            // descenders. Only the left edge is left unclamped.
            Rect(
                operation.position.x,
                (operation.position.y - textHeight).coerceIn(0f, 1f),
                (operation.position.x + estimatedWidth).coerceIn(0f, 1f),
                (operation.position.y + textHeight * 0.25f).coerceIn(0f, 1f),
            )
        }
        is EditorOperation.Mosaic -> operation.rect
    }
}

private fun normalizedOperationRect(
    start: Offset,
    end: Offset,
): Rect {
    return Rect(
        left = min(start.x, end.x),
        top = min(start.y, end.y),
        right = max(start.x, end.x),
        bottom = max(start.y, end.y),
    )
}

/**
 * Returns the topmost selectable operation under position. The loop runs from the end because
 * later operations draw on top. Only labels, arrows and circles can be picked; strokes and mosaics
 * are skipped.
 */
internal fun hitOperationIndex(
    operations: List<EditorOperation>,
    position: Offset,
    canvasSize: IntSize,
): Int? {
    // A 16 px tolerance converted to normalized units by the shorter canvas side. Example: a
    // shorter side of 800 gives 0.02. max(1, ...) avoids dividing by zero before layout.
    val threshold = 16f / max(1, min(canvasSize.width, canvasSize.height))
    for (index in operations.indices.reversed()) {
        val operation = operations[index]
        if (operation !is EditorOperation.TextLabel &&
            operation !is EditorOperation.Arrow &&
            operation !is EditorOperation.Circle
        ) {
            continue
        }
        val bounds = operationBounds(operation, canvasSize) ?: continue
        if (
            position.x >= bounds.left - threshold &&
            position.x <= bounds.right + threshold &&
            position.y >= bounds.top - threshold &&
            position.y <= bounds.bottom + threshold
        ) {
            return index
        }
    }
    return null
}

/**
 * True within 28 px of the bottom-right corner, where drawSelectionOverlay draws the handle.
 * Example: a shorter side of 700 gives a radius of 0.04.
 */
private fun nearResizeHandle(rect: Rect, position: Offset, canvasSize: IntSize): Boolean {
    val radius = 28f / max(1, min(canvasSize.width, canvasSize.height))
    return (position - Offset(rect.right, rect.bottom)).getDistance() <= radius
}

/**
 * Shifts every coordinate by delta. Only mosaics are clamped to the image; other operations may
 * move partly outside 0..1. Callers pass the operation as it was when the drag began, together
 * with the total drag offset, so repeated calls never compound.
 */
private fun moveOperationBy(
    operation: EditorOperation,
    delta: Offset,
): EditorOperation {
    return when (operation) {
        is EditorOperation.Stroke -> operation.copy(points = operation.points.map { it + delta })
        is EditorOperation.Arrow -> operation.copy(start = operation.start + delta, end = operation.end + delta)
        is EditorOperation.Circle -> operation.copy(start = operation.start + delta, end = operation.end + delta)
        is EditorOperation.TextLabel -> operation.copy(position = operation.position + delta)
        is EditorOperation.Mosaic -> operation.copy(rect = moveNormalizedRect(operation.rect, delta))
    }
}

/**
 * Resizes by dragging the bottom-right corner while the top-left stays fixed. Operations without
 * bounds are returned unchanged.
 */
private fun resizeOperationBy(
    operation: EditorOperation,
    delta: Offset,
    canvasSize: IntSize,
): EditorOperation {
    val bounds = operationBounds(operation, canvasSize) ?: return operation
    if (operation is EditorOperation.TextLabel) {
        // A label changes its size instead: 0.18 per unit of dx + dy, limited to 0.03..0.2.
        // Example: a drag of (0.1, 0.1) adds 0.036.
        return operation.copy(sizeFactor = (operation.sizeFactor + (delta.x + delta.y) * 0.18f).coerceIn(0.03f, 0.2f))
    }
    // The new corner stays at least 0.02 past the fixed edge and inside the image.
    val right = (bounds.right + delta.x).coerceIn(bounds.left + 0.02f, 1f)
    val bottom = (bounds.bottom + delta.y).coerceIn(bounds.top + 0.02f, 1f)
    // Every point is scaled about the top-left corner. The 0.001 floor covers zero-width boxes,
    // such as a vertical arrow. Example: bounds 0.2..0.4 dragged 0.1 to the right give scaleX 1.5,
    // and x 0.4 maps to 0.2 + 0.2 x 1.5 = 0.5.
    val scaleX = (right - bounds.left) / max(0.001f, bounds.width)
    val scaleY = (bottom - bounds.top) / max(0.001f, bounds.height)
    fun transform(point: Offset): Offset {
        return Offset(
            x = (bounds.left + (point.x - bounds.left) * scaleX).coerceIn(0f, 1f),
            y = (bounds.top + (point.y - bounds.top) * scaleY).coerceIn(0f, 1f),
        )
    }
    return when (operation) {
        is EditorOperation.Stroke -> operation.copy(points = operation.points.map(::transform))
        is EditorOperation.Arrow -> operation.copy(start = transform(operation.start), end = transform(operation.end))
        is EditorOperation.Circle -> operation.copy(start = transform(operation.start), end = transform(operation.end))
        is EditorOperation.Mosaic -> operation.copy(rect = Rect(bounds.left, bounds.top, right, bottom))
        is EditorOperation.TextLabel -> operation
    }
}

/**
 * Moves a rectangle without changing its size and stops it at the image edges, so a crop or mosaic
 * is never cut off by the border.
 */
private fun moveNormalizedRect(rect: Rect, delta: Offset): Rect {
    val left = (rect.left + delta.x).coerceIn(0f, 1f - rect.width)
    val top = (rect.top + delta.y).coerceIn(0f, 1f - rect.height)
    return Rect(left, top, left + rect.width, top + rect.height)
}

/**
 * Moves only the bottom-right corner, keeping the rectangle at least 0.02 wide and tall and inside
 * the image.
 */
private fun resizeNormalizedRect(rect: Rect, delta: Offset): Rect {
    return Rect(
        left = rect.left,
        top = rect.top,
        right = (rect.right + delta.x).coerceIn(rect.left + 0.02f, 1f),
        bottom = (rect.bottom + delta.y).coerceIn(rect.top + 0.02f, 1f),
    )
}

/**
 * Teal outline of the selected operation's bounds, plus a 7 dp dot at the bottom-right corner that
 * marks the resize handle nearResizeHandle tests for.
 */
internal fun DrawScope.drawSelectionOverlay(rect: Rect, size: Size) {
    val left = rect.left * size.width
    val top = rect.top * size.height
    val right = rect.right * size.width
    val bottom = rect.bottom * size.height
    drawRect(
        Color(0xFF31D0AA),
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        style = Stroke(width = 2.dp.toPx()),
    )
    drawCircle(
        Color(0xFF31D0AA),
        radius = 7.dp.toPx(),
        center = Offset(right, bottom),
    )
}

// Maps a canvas position to image coordinates in the 0..1 range.
private fun normalized(canvasSize: IntSize, offset: Offset): Offset {
    // Before the first layout the size is zero, so this returns the origin instead of dividing by
    // zero.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return Offset.Zero
    return Offset(
        x = (offset.x / canvasSize.width).coerceIn(0f, 1f),
        y = (offset.y / canvasSize.height).coerceIn(0f, 1f),
    )
}

// Reverses the zoom and pan applied around the canvas center before normalizing.
internal fun viewToImage(
    canvasSize: IntSize,
    zoom: Float,
    pan: Offset,
    position: Offset,
): Offset {
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return normalized(canvasSize, position)
    val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
    // At zoom 1 or below, pan is ignored and positions map straight through. Example: on a
    // 1000x800 canvas at zoom 2 with no pan, a touch at (750, 400) becomes (750 - 500) / 2 + 500 =
    // 625, which normalizes to (0.625, 0.5).
    if (zoom <= 1f) return normalized(canvasSize, position)
    return normalized(canvasSize, ((position - center - pan) / zoom) + center)
}

/**
 * Pan may reach at most half of the extra width and height the zoom adds. Example: 1000 px wide at
 * zoom 2 allows x in -500..500. At zoom 1 or below the limits are 0, which forces pan back to
 * zero.
 */
internal fun clampEditorPan(canvasSize: IntSize, pan: Offset, zoom: Float): Offset {
    val maxX = canvasSize.width.toFloat() * max(0f, zoom - 1f) / 2f
    val maxY = canvasSize.height.toFloat() * max(0f, zoom - 1f) / 2f
    return Offset(
        x = pan.x.coerceIn(-maxX, maxX),
        y = pan.y.coerceIn(-maxY, maxY),
    )
}

/**
 * Builds a normalized rectangle from two corners in any order, so dragging up or left still yields
 * a valid rectangle.
 */
private fun normalizedRect(a: Offset, b: Offset): Rect {
    return Rect(
        left = min(a.x, b.x),
        top = min(a.y, b.y),
        right = max(a.x, b.x),
        bottom = max(a.y, b.y),
    )
}

/**
 * Drags shorter than 0.01 on either side are ignored as taps. The mosaic is written into
 * baseBitmap before it is recorded, so the list stays consistent with what rebuildMosaicBase would
 * replay. The previous base is replaced, not recycled.
 */
private fun commitMosaic(
    operations: SnapshotStateList<EditorOperation>,
    baseBitmap: MutableState<Bitmap?>,
    rect: Rect,
) {
    val source = baseBitmap.value ?: return
    if (rect.width < 0.01f || rect.height < 0.01f) return
    baseBitmap.value = applyMosaic(source, rect)
    operations.add(EditorOperation.Mosaic(rect))
}

/**
 * Crops are not part of the operation list, so the crop is removed only after every operation has
 * been undone.
 */
internal fun undo(
    operations: SnapshotStateList<EditorOperation>,
    cropRect: MutableState<Rect?>,
    selectedIndex: MutableState<Int?>,
    originalBitmap: MutableState<Bitmap?>,
    baseBitmap: MutableState<Bitmap?>,
) {
    if (operations.isEmpty()) {
        cropRect.value = null
        return
    }
    val removed = operations.removeAt(operations.lastIndex)
    // Clears the selection when it pointed at the removed last item.
    if (selectedIndex.value != null && selectedIndex.value!! >= operations.size) selectedIndex.value = null
    // Mosaics live inside the bitmap, so removing one rebuilds the base from the original by
    // replaying the remaining mosaics. If the original is not loaded yet, the base stays as it is.
    if (removed is EditorOperation.Mosaic) {
        val source = originalBitmap.value ?: return
        baseBitmap.value = rebuildMosaicBase(source, operations)
    }
}

/**
 * offset must already be in the same 0..1 image space as cropRect and the operations. The chosen
 * action depends on the tool and on what lies under the touch. The handle test comes before the
 * containment test because the handle sits on the crop's corner.
 */
internal fun beginDrag(
    operations: SnapshotStateList<EditorOperation>,
    offset: Offset,
    dragPointer: MutableState<Offset>,
    activeOperation: MutableState<EditorOperation?>,
    dragStartRect: MutableState<Rect?>,
    activeTool: MutableState<EditorTool>,
    cropRect: MutableState<Rect?>,
    cropDragging: MutableState<Boolean>,
    selectedIndex: MutableState<Int?>,
    dragAction: MutableState<EditorDragAction?>,
    dragNewCrop: MutableState<Rect?>,
    canvasSize: MutableState<IntSize>,
    selectedColor: MutableState<Color>,
    dragOperation: MutableState<EditorOperation?>,
) {
    dragPointer.value = offset
    activeOperation.value = null
    dragStartRect.value = null
    when (activeTool.value) {
        EditorTool.Crop -> {
            val current = cropRect.value
            cropDragging.value = true
            selectedIndex.value = null
            if (current == null) {
                dragAction.value = EditorDragAction.NewCrop
                dragNewCrop.value = Rect(offset.x, offset.y, offset.x, offset.y)
            } else if (nearResizeHandle(current, offset, canvasSize.value)) {
                dragAction.value = EditorDragAction.ResizeCrop
                dragStartRect.value = current
            } else if (current.contains(offset)) {
                dragAction.value = EditorDragAction.MoveCrop
                dragStartRect.value = current
            } else {
                dragAction.value = EditorDragAction.NewCrop
                dragNewCrop.value = Rect(offset.x, offset.y, offset.x, offset.y)
            }
        }
        EditorTool.Select -> {
            // An existing crop takes priority over any drawing beneath it.
            val currentCrop = cropRect.value
            val hitIndex = hitOperationIndex(operations, offset, canvasSize.value)
            when {
                currentCrop != null && nearResizeHandle(currentCrop, offset, canvasSize.value) -> {
                    cropDragging.value = true
                    selectedIndex.value = null
                    dragAction.value = EditorDragAction.ResizeCrop
                    dragStartRect.value = currentCrop
                }
                currentCrop != null && currentCrop.contains(offset) -> {
                    cropDragging.value = true
                    selectedIndex.value = null
                    dragAction.value = EditorDragAction.MoveCrop
                    dragStartRect.value = currentCrop
                }
                hitIndex != null -> {
                    cropDragging.value = false
                    selectedIndex.value = hitIndex
                    // The operation is snapshotted at drag start, so updateDrag can rebuild it
                    // from the total movement each time.
                    val selectedOperation = operations[hitIndex]
                    activeOperation.value = selectedOperation
                    val selectedBounds = operationBounds(selectedOperation, canvasSize.value)
                    dragAction.value = if (selectedBounds != null && nearResizeHandle(selectedBounds, offset, canvasSize.value)) {
                        EditorDragAction.ResizeOperation
                    } else {
                        EditorDragAction.MoveOperation
                    }
                }
                else -> {
                    selectedIndex.value = null
                    cropDragging.value = false
                }
            }
        }
        else -> {
            // Creation tools start a zero-length operation at the touch point. View and any other
            // tool set Create with a null operation, so the later drag calls have no effect.
            dragAction.value = EditorDragAction.Create
            dragOperation.value = when (activeTool.value) {
                EditorTool.Draw -> EditorOperation.Stroke(listOf(offset), selectedColor.value, 0.008f)
                EditorTool.Arrow -> EditorOperation.Arrow(offset, offset, selectedColor.value, 0.009f)
                EditorTool.Circle -> EditorOperation.Circle(offset, offset, selectedColor.value, 0.009f)
                EditorTool.Mosaic -> EditorOperation.Mosaic(Rect(offset.x, offset.y, offset.x, offset.y))
                else -> null
            }
        }
    }
}

/**
 * The delta is measured from where the drag started, not from the previous event, because
 * dragPointer is set only in beginDrag.
 */
internal fun updateDrag(
    operations: SnapshotStateList<EditorOperation>,
    offset: Offset,
    dragPointer: MutableState<Offset>,
    dragAction: MutableState<EditorDragAction?>,
    dragOperation: MutableState<EditorOperation?>,
    selectedIndex: MutableState<Int?>,
    activeOperation: MutableState<EditorOperation?>,
    canvasSize: MutableState<IntSize>,
    dragStartRect: MutableState<Rect?>,
    cropRect: MutableState<Rect?>,
    dragNewCrop: MutableState<Rect?>,
) {
    val delta = offset - dragPointer.value
    when (dragAction.value) {
        EditorDragAction.Create -> {
            when (val current = dragOperation.value) {
                is EditorOperation.Stroke -> dragOperation.value = current.copy(points = current.points + offset)
                is EditorOperation.Arrow -> dragOperation.value = current.copy(end = offset)
                is EditorOperation.Circle -> dragOperation.value = current.copy(end = offset)
                is EditorOperation.Mosaic -> dragOperation.value = current.copy(rect = normalizedRect(dragPointer.value, offset))
                else -> Unit
            }
        }
        EditorDragAction.MoveOperation -> {
            val index = selectedIndex.value ?: return
            val original = activeOperation.value ?: return
            // The index check skips the write if the list has shrunk during the drag.
            if (index in operations.indices) operations[index] = moveOperationBy(original, delta)
        }
        EditorDragAction.ResizeOperation -> {
            val index = selectedIndex.value ?: return
            val original = activeOperation.value ?: return
            if (index in operations.indices) operations[index] = resizeOperationBy(original, delta, canvasSize.value)
        }
        // Crop edits are always derived from the rectangle saved at drag start, keeping the motion
        // consistent with the pointer.
        EditorDragAction.MoveCrop -> dragStartRect.value?.let { rect -> cropRect.value = moveNormalizedRect(rect, delta) }
        EditorDragAction.ResizeCrop -> dragStartRect.value?.let { rect -> cropRect.value = resizeNormalizedRect(rect, delta) }
        // A new crop stays pending in dragNewCrop, so an existing crop remains in effect until the
        // drag ends.
        EditorDragAction.NewCrop -> dragNewCrop.value = normalizedRect(dragPointer.value, offset)
        null -> Unit
    }
}

/**
 * Commits what the gesture built, then clears the transient state. Moves and resizes need no
 * commit step because updateDrag already wrote them into the list.
 */
internal fun finishDrag(
    operations: SnapshotStateList<EditorOperation>,
    dragAction: MutableState<EditorDragAction?>,
    dragOperation: MutableState<EditorOperation?>,
    selectedIndex: MutableState<Int?>,
    cropDragging: MutableState<Boolean>,
    activeTool: MutableState<EditorTool>,
    baseBitmap: MutableState<Bitmap?>,
    cropRect: MutableState<Rect?>,
    dragNewCrop: MutableState<Rect?>,
    activeOperation: MutableState<EditorOperation?>,
    dragStartRect: MutableState<Rect?>,
) {
    when (dragAction.value) {
        EditorDragAction.Create -> when (val completed = dragOperation.value) {
            is EditorOperation.Stroke -> if (completed.points.size > 1) operations.add(completed)
            is EditorOperation.Arrow -> {
                operations.add(completed)
                selectedIndex.value = operations.lastIndex
                cropDragging.value = false
                activeTool.value = EditorTool.Select
            }
            is EditorOperation.Circle -> {
                operations.add(completed)
                selectedIndex.value = operations.lastIndex
                cropDragging.value = false
                activeTool.value = EditorTool.Select
            }
            is EditorOperation.Mosaic -> commitMosaic(operations, baseBitmap, completed.rect)
            else -> Unit
        }
        // A new crop replaces the old one only when it is larger than 0.01 on both sides; a mere
        // tap keeps the previous crop.
        EditorDragAction.NewCrop -> dragNewCrop.value?.let { crop ->
            if (crop.width > 0.01f && crop.height > 0.01f) {
                cropRect.value = crop
                cropDragging.value = true
            }
        }
        else -> Unit
    }
    dragOperation.value = null
    dragNewCrop.value = null
    dragAction.value = null
    activeOperation.value = null
    dragStartRect.value = null
}

/**
 * Drops only the in-progress state. Moves, resizes and crop changes that updateDrag already
 * applied remain.
 */
internal fun cancelDrag(
    dragOperation: MutableState<EditorOperation?>,
    dragNewCrop: MutableState<Rect?>,
    dragAction: MutableState<EditorDragAction?>,
    activeOperation: MutableState<EditorOperation?>,
    dragStartRect: MutableState<Rect?>,
) {
    dragOperation.value = null
    dragNewCrop.value = null
    dragAction.value = null
    activeOperation.value = null
    dragStartRect.value = null
}
