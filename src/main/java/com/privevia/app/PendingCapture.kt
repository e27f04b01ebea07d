/*
 * Data kept between launching a capture and its result: node, target file, time, media kind and
 * intent.
 */
package com.privevia.app

import android.content.Intent
import android.net.Uri
import com.privevia.app.data.CategoryNodeEntity

internal data class PendingCapture(
    val node: CategoryNodeEntity,
    val uri: Uri,
    val relativePath: String,
    val fileName: String,
    val capturedAt: Long,
    val kind: MediaKind,
    val intent: Intent
)
