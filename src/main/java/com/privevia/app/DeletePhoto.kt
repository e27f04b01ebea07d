/*
 * Deletes one photo record through the activity's repository.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity

suspend fun deletePhoto(activity: MainActivity, photo: PhotoRecordEntity) {
        activity.repository.deletePhoto(photo)
    }
