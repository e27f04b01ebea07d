/*
 * Inserts a node into the current project on the IO dispatcher, then expands its parent if one is
 * given, selects the returned id and reloads.
 */
package com.privevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.addNode(parentId: Int?, name: String) {
    val id = withContext(Dispatchers.IO) { repository.addNode(state.data.projectId, parentId, name) }
    if (parentId != null) state.expandedNodeIds = state.expandedNodeIds + parentId
    state.selectNode(id)
    reloadNow()
}
