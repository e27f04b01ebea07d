/*
 * Compresses the non-video photos of the given nodes one at a time and saves each returned
 * compressed path to that photo's record.
 */
package com.privevia.app

suspend fun MainActivity.compressNodeImages(nodeIds: Set<Int>, mode: String, maxSide: Int, quality: Int): Int {
    var count = 0
    state.data.photos.filter { it.nodeId in nodeIds && !isVideoMedia(it) }.forEach { photo ->
        val result = mediaService.compressImage(this, photo.filePath, mode, maxSide, quality)
        if (result.success) {
            // Every success is counted, even one that returns no compressed path.
            count++
            if (result.compressedPath != null) repository.updatePhoto(photo.copy(compressedPath = result.compressedPath))
        }
    }
    return count
}
