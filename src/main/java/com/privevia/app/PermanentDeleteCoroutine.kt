/*
 * Deletes a photo for good: first its stored file, then its database record.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage

internal class PermanentDeleteCoroutine(
    private val activity: MainActivity,
    private val photo: PhotoRecordEntity
) {
    suspend fun run() {
        // The stored path is turned into a Uri before the delete.
        SafeStorage.delete(activity, SafeStorage.resolveUri(activity, photo.filePath))
        activity.repository.permanentlyDeletePhoto(photo)
    }
}
