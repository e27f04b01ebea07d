/*
 * Checks photo editor rules on real bitmaps: drawing a stroke at bitmap scale with a crop, undoing
 * a mosaic by replaying from the original, creating and then moving an arrow, the minimum crop
 * size, and mapping view points to the image with pan limits. Editor holds the same mutable state
 * the editor screen keeps and feeds each gesture through beginDrag, updateDrag and finishDrag in
 * that order, so a test drag runs the real gesture transitions. Positions in operations and crops
 * are fractions of the image from 0 to 1.
 */
package com.privevia.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes bitmap drawing and pixel reads real, which the pixel assertions
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorRulesTest {
    /** The editor's state, driven the way the gesture handler drives it. */
    private class Editor(tool: EditorTool, bitmap: Bitmap? = null) {
        val operations = mutableStateListOf<EditorOperation>()
        val activeTool = mutableStateOf(tool)
        val cropRect = mutableStateOf<Rect?>(null)
        val selectedIndex = mutableStateOf<Int?>(null)
        /**
         * original keeps the untouched bitmap, while base is a mutable ARGB copy that mosaic drags
         * write into; undo is given both.
         */
        val original = mutableStateOf(bitmap)
        val base = mutableStateOf(bitmap?.copy(Bitmap.Config.ARGB_8888, true))
        private val pointer = mutableStateOf(Offset.Zero)
        private val dragOperation = mutableStateOf<EditorOperation?>(null)
        private val active = mutableStateOf<EditorOperation?>(null)
        private val startRect = mutableStateOf<Rect?>(null)
        private val cropDragging = mutableStateOf(false)
        private val action = mutableStateOf<EditorDragAction?>(null)
        private val newCrop = mutableStateOf<Rect?>(null)
        /**
         * Every drag function receives this fixed 1000 by 1000 canvas size.
         */
        private val canvas = mutableStateOf(IntSize(1000, 1000))

        /**
         * Runs one whole gesture: begin at from, update through each via point and then to, then
         * finish, with red as the colour for any drawn operation.
         */
        fun drag(from: Offset, to: Offset, via: List<Offset> = emptyList()) {
            beginDrag(operations, from, pointer, active, startRect, activeTool, cropRect, cropDragging, selectedIndex,
                action, newCrop, canvas, mutableStateOf(Color.Red), dragOperation)
            (via + to).forEach { updateDrag(operations, it, pointer, action, dragOperation, selectedIndex, active, canvas, startRect, cropRect, newCrop) }
            finishDrag(operations, action, dragOperation, selectedIndex, cropDragging, activeTool, base, cropRect, newCrop, active, startRect)
        }
    }

    /**
     * Cropping the 200 by 100 bitmap to its right half gives 100 by 100. A stroke at y 0.5 with
     * width 0.05 covers rows 50 and 48 but not row 40. Pixel (150, 50) of base stays white, so
     * rendering draws on a copy.
     */
    @Test fun renderDrawsAtBitmapScaleAndCrops() {
        val base = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        val stroke = EditorOperation.Stroke(listOf(Offset(0.1f, 0.5f), Offset(0.9f, 0.5f)), Color.Red, 0.05f)
        val result = renderEditedBitmap(base, listOf(stroke), Rect(0.5f, 0f, 1f, 1f))
        assertEquals(100, result.width)
        assertEquals(100, result.height)
        assertEquals(android.graphics.Color.RED, result.getPixel(50, 50))
        assertEquals(android.graphics.Color.RED, result.getPixel(50, 48))
        assertEquals(android.graphics.Color.WHITE, result.getPixel(50, 40))
        assertEquals(android.graphics.Color.WHITE, base.getPixel(150, 50))
    }

    /**
     * The third drag is only 0.005 wide and adds no operation, so the second mosaic stays last.
     * Undo drops that second mosaic, and base must then equal the snapshot taken after the first.
     * Pixel (80, 81) lies outside the first region, 0 to 50, so it must match the checkerboard.
     */
    @Test fun undoOfMosaicReplaysTheRemainingOnes() {
        val checker = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 100) checker.setPixel(x, y, if ((x + y) % 2 == 0) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        val editor = Editor(EditorTool.Mosaic, checker)
        editor.drag(Offset(0f, 0f), Offset(0.5f, 0.5f))
        val afterFirst = editor.base.value!!.copy(Bitmap.Config.ARGB_8888, false)
        // The via point lies outside the final rectangle, yet the stored mosaic spans only from
        // the start point to the end point.
        editor.drag(Offset(0.5f, 0.5f), Offset(1f, 1f), via = listOf(Offset(0.3f, 0.3f)))
        editor.drag(Offset(0.2f, 0.2f), Offset(0.205f, 0.9f))
        assertEquals(EditorOperation.Mosaic(Rect(0.5f, 0.5f, 1f, 1f)), editor.operations.last())
        assertFalse(editor.base.value!!.sameAs(afterFirst))

        undo(editor.operations, editor.cropRect, editor.selectedIndex, editor.original, editor.base)
        assertEquals(listOf(EditorOperation.Mosaic(Rect(0f, 0f, 0.5f, 0.5f))), editor.operations.toList())
        assertTrue(editor.base.value!!.sameAs(afterFirst))
        assertEquals(checker.getPixel(80, 81), editor.base.value!!.getPixel(80, 81))
    }

    /**
     * Finishing an arrow selects it at index 0 and switches to Select. A later drag starts at
     * (0.4, 0.45), the arrow's midpoint, and moves by (0.1, 0), which shifts the arrow's start
     * from (0.2, 0.2) to (0.3, 0.2).
     */
    @Test fun arrowDragSelectsTheNewArrow() {
        val editor = Editor(EditorTool.Arrow)
        editor.drag(Offset(0.2f, 0.2f), Offset(0.6f, 0.7f))
        val arrow = editor.operations.single() as EditorOperation.Arrow
        assertEquals(Offset(0.2f, 0.2f), arrow.start)
        assertEquals(Offset(0.6f, 0.7f), arrow.end)
        assertEquals(0, editor.selectedIndex.value)
        assertEquals(EditorTool.Select, editor.activeTool.value)

        editor.drag(Offset(0.4f, 0.45f), Offset(0.5f, 0.45f))
        assertEquals(Offset(0.3f, 0.2f), (editor.operations.single() as EditorOperation.Arrow).start)
    }

    /**
     * A crop drag only 0.005 wide leaves no crop. A drag from (0.5, 0.5) back to (0.1, 0.2) is
     * stored with the smaller values as left and top. Cropping sets cropRect and never adds an
     * operation.
     */
    @Test fun cropNeedsMoreThanOnePercent() {
        val editor = Editor(EditorTool.Crop)
        editor.drag(Offset(0.1f, 0.1f), Offset(0.105f, 0.6f))
        assertNull(editor.cropRect.value)
        editor.drag(Offset(0.5f, 0.5f), Offset(0.1f, 0.2f))
        assertEquals(Rect(0.1f, 0.2f, 0.5f, 0.5f), editor.cropRect.value)
        assertTrue(editor.operations.isEmpty())
    }

    /**
     * On a 1000 by 800 canvas, the point (600, 400) with pan (100, 0) maps to (0.5, 0.5) at zoom 2
     * and to (0.6, 0.5) at zoom 1, and the point (1500, -20) clamps to (1, 0). At zoom 2 a pan of
     * (900, -900) is limited to (500, -400), half the canvas on each axis; at zoom 1 any pan
     * clamps to zero.
     */
    @Test fun viewToImageAndPanBounds() {
        val canvas = IntSize(1000, 800)
        assertEquals(Offset(0.5f, 0.5f), viewToImage(canvas, 2f, Offset(100f, 0f), Offset(600f, 400f)))
        assertEquals(Offset(0.6f, 0.5f), viewToImage(canvas, 1f, Offset(100f, 0f), Offset(600f, 400f)))
        assertEquals(Offset(1f, 0f), viewToImage(canvas, 1f, Offset.Zero, Offset(1500f, -20f)))
        assertEquals(Offset(500f, -400f), clampEditorPan(canvas, Offset(900f, -900f), 2f))
        assertEquals(0f, clampEditorPan(canvas, Offset(900f, -900f), 1f).getDistance(), 0f)
    }
}
