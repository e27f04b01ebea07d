/*
 * Creates the file for a new video recording in a category node at the given capture time.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.util.CreatedMedia

internal class RecordVideoCreateCoroutine(
    private val activity: MainActivity,
    private val node: CategoryNodeEntity,
    private val capturedAt: Long
) {
    /**
     * Runs without suspending and passes the full node list along, returning null when the archive
     * service does.
     */
    fun run(): CreatedMedia? {
        return activity.archiveService.createVideoFile(node, activity.state.data.nodes, capturedAt)
    }
}
