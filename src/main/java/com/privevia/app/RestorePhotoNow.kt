package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity

internal suspend fun MainActivity.restorePhotoNow(photo: PhotoRecordEntity) {
    val nodes = state.data.nodes
    // Falls back to the first node when the photo's original node no longer exists.
    val targetNodeId = nodes.firstOrNull { it.id == photo.nodeId }?.id ?: nodes.firstOrNull()?.id
    // With no nodes at all, nothing is restored and no error is raised.
    if (targetNodeId != null) {
        repository.restorePhoto(photo, targetNodeId)
    }
}
