/*
 * Holds a category node together with a file, its Uri and a capture timestamp.
 */
package com.privevia.app.util

import android.net.Uri
import com.privevia.app.data.CategoryNodeEntity
import java.io.File

data class PendingCapture(
    val node: CategoryNodeEntity,
    val file: File,
    val uri: Uri,
    val capturedAt: Long,
)
