/*
 * Saves a copy of the photo with only its location text replaced.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity

internal suspend fun MainActivity.updatePhotoLocationText(photo: PhotoRecordEntity, locationText: String) {
    repository.updatePhoto(photo.copy(locationText = locationText))
}
