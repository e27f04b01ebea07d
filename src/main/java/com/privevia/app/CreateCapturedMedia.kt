/*
 * Has archiveService create the file for a capture under a node, passing the loaded node list, and
 * returns its nullable result unchanged.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.util.CreatedMedia

internal fun MainActivity.createCapturedMedia(node: CategoryNodeEntity, capturedAt: Long): CreatedMedia? {
    return archiveService.createPhotoFile(node, state.data.nodes, capturedAt)
}
