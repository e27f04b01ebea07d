/*
 * Empties the recycle bin by deleting each deleted photo's stored file, then its database record.
 */
package com.privevia.app

import com.privevia.app.util.SafeStorage

internal suspend fun MainActivity.clearRecycleBin() {
    state.data.deletedPhotos.forEach { record ->
        SafeStorage.delete(this, SafeStorage.resolveUri(this, record.filePath))
        repository.permanentlyDeletePhoto(record)
    }
}
