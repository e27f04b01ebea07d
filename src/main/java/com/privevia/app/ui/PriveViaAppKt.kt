package com.privevia.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Result is nullable, so callers must handle a missing preview.
 */
private fun loadPreview(context: Context, filePath: String): ImageBitmap? =
    decodePreview(context, filePath)

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
