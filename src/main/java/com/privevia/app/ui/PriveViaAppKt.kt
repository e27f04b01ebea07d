package com.privevia.app.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Result is nullable, so callers must handle a missing preview.
 */
private fun loadPreview(context: Context, filePath: String): ImageBitmap? =
    decodePreview(context, filePath)
