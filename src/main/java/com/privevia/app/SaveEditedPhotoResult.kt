/*
 * Creates a new JPEG file in the source photo's node and writes the bitmap into it. It then
 * inserts a new record that copies the source's location and remark. Every thrown error becomes a
 * failed Result, and success carries insertPhoto's return value.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage

internal suspend fun MainActivity.saveEditedPhotoResult(
    now: Long,
    photo: PhotoRecordEntity,
    bitmap: android.graphics.Bitmap
): Result<Int> {
    return runCatching {
        // The source photo's node must still exist in the loaded state.
        val node = state.data.nodes.firstOrNull { it.id == photo.nodeId }
            ?: throw IllegalStateException("Node not found")
        val imported = archiveService.createImportedMediaFile(
            node = node,
            nodes = state.data.nodes,
            capturedAt = now,
            extension = "jpg"
        ) ?: throw IllegalStateException("Cannot create edited photo file")

        SafeStorage.openOutputStream(this, imported.uri)?.use { output ->
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, output)) {
                throw IllegalStateException("Cannot encode edited photo")
            }
        } ?: throw IllegalStateException("Cannot open edited photo output")

        // The new record uses the current time and leaves the source photo's record untouched.
        repository.insertPhoto(
            PhotoRecordEntity(
                nodeId = photo.nodeId,
                filePath = imported.relativePath,
                fileName = imported.fileName,
                capturedAt = now,
                latitude = photo.latitude,
                longitude = photo.longitude,
                locationText = photo.locationText,
                remark = photo.remark,
                mediaType = "PHOTO"
            )
        )
    }
}
