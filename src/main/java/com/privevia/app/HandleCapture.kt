/*
 * Records a finished capture by saving a record, backing up the database and reloading, then
 * opening the remark dialog and handing off location lookup.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.ui.AppDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.handleCapture(pending: PendingCapture) {
    // Any kind other than Photo is stored as VIDEO.
    val entity = PhotoRecordEntity(nodeId = pending.node.id, filePath = pending.relativePath, fileName = pending.fileName, capturedAt = pending.capturedAt, latitude = null, longitude = null, locationText = "", remark = "", mediaType = if (pending.kind == MediaKind.Photo) "PHOTO" else "VIDEO")
    val id = withContext(Dispatchers.IO) { repository.insertPhoto(entity) }
    backupDatabaseNow()
    reloadNow()
    // The dialog and the location step both use a copy carrying the id returned by insertPhoto.
    state.dialog = AppDialog.PhotoRemark(entity.copy(id = id))
    enrichMediaLocation(entity.copy(id = id))
}
