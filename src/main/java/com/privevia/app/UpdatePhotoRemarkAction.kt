/*
 * Saves a photo's remark, trimmed of surrounding whitespace, through the activity's repository;
 * callers reload afterward.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity

class UpdatePhotoRemarkAction(
    private val activity: MainActivity,
    private val photo: PhotoRecordEntity,
    private val remark: String
) {
    suspend operator fun invoke() {
        activity.repository.updatePhoto(photo.copy(remark = remark.trim()))
    }
}
