/*
 * For each expired photo in list order, deletes its stored file through SafeStorage, then
 * permanently removes its repository record.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage

internal suspend fun MainActivity.deleteExpiredPhotos(expired: List<PhotoRecordEntity>) {
    expired.forEach { photo ->
        SafeStorage.delete(this, SafeStorage.resolveUri(this, photo.filePath))
        repository.permanentlyDeletePhoto(photo)
    }
}
