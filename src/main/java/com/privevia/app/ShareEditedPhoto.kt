/*
 * Encodes the edited bitmap on IO, then shares the JPEG URI or shows an error toast.
 */
package com.privevia.app

import android.graphics.Bitmap
import com.privevia.app.data.PhotoRecordEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.shareEditedPhoto(photo: PhotoRecordEntity, bitmap: Bitmap) {
    val uri = withContext(Dispatchers.IO) { editedPhotoShareUri(photo, bitmap) }
    // The bitmap is recycled whether or not encoding worked, so callers must not reuse it.
    bitmap.recycle()
    if (uri != null) sharePhotoIntent(photo, uri, "image/jpeg", null)
    else toast(state.t("无法生成编辑后的分享图片", "Unable to create edited share image"))
}
