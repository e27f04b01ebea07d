/*
 * Moves a category node under a new parent on the IO dispatcher, then reloads the UI.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MoveNodeCoroutine(
    private val activity: MainActivity,
    private val node: CategoryNodeEntity,
    private val newParentId: Int?
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { activity.repository.moveNode(node, newParentId) }
        // A null parent adds nothing to the set. Any other parent is added to the expanded set, so
        // the destination stays open.
        newParentId?.let { activity.state.expandedNodeIds = activity.state.expandedNodeIds + it }
        activity.reloadNow()
    }
}
