@file:JvmName("PriveViaStateKt")

package com.privevia.app.ui

import com.privevia.app.data.PhotoRecordEntity

/**
 * A VIDEO media type in any case, or any listed extension, counts as video.
 */
internal fun PhotoRecordEntity.isVideoForPreview() =
    mediaType.equals("VIDEO", ignoreCase = true) || fileName.endsWith(".mp4", true) || fileName.endsWith(".3gp", true) || fileName.endsWith(".mkv", true) || fileName.endsWith(".webm", true) || fileName.endsWith(".mov", true)
