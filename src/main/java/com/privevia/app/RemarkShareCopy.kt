/*
 * Delegates to createRemarkShareCopy, passing the photo's own remark as the text.
 */
package com.privevia.app

import android.net.Uri
import com.privevia.app.data.PhotoRecordEntity

internal fun MainActivity.remarkShareCopy(photo: PhotoRecordEntity, uri: Uri): Uri? =
    createRemarkShareCopy(photo, uri, photo.remark)
