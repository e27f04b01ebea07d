/*
 * Holds the photo list a preview shows and the index it opens at.
 */
package com.privevia.app.ui

import com.privevia.app.data.PhotoRecordEntity

data class PhotoPreview(val photos: List<PhotoRecordEntity>, val initialIndex: Int)
