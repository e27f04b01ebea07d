/*
 * Groups a created item's content Uri with its relative path and file name.
 */
package com.privevia.app.util

import android.net.Uri

data class CreatedMedia(
    val uri: Uri,
    val relativePath: String,
    val fileName: String
)
