/*
 * Deletes all the given logs first, then all the given photos, with one repository call per
 * record.
 */
package com.privevia.app

import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity

suspend fun deleteBatch(activity: MainActivity, logs: List<LogRecordEntity>, photos: List<PhotoRecordEntity>) {
    logs.forEach { activity.repository.deleteLog(it) }
    photos.forEach { activity.repository.deletePhoto(it) }
}
