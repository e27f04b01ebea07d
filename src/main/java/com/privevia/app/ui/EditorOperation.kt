/*
 * Models each recordable image edit as an immutable value, with its own geometry and, except
 * Mosaic, a colour.
 */
package com.privevia.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

sealed interface EditorOperation {
    data class Stroke(val points: List<Offset>, val color: Color, val widthFactor: Float) : EditorOperation
    data class TextLabel(val position: Offset, val text: String, val color: Color, val sizeFactor: Float = 0.095f) : EditorOperation
    data class Mosaic(val rect: Rect) : EditorOperation
    data class Arrow(val start: Offset, val end: Offset, val color: Color, val widthFactor: Float) : EditorOperation
    /**
     * Circle stores start and end points, like Arrow, not a centre and radius.
     */
    data class Circle(val start: Offset, val end: Offset, val color: Color, val widthFactor: Float) : EditorOperation
}
