/*
 * Deletes a node by its id and returns the repository's Boolean result.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity

suspend fun deleteNode(activity: MainActivity, node: CategoryNodeEntity): Boolean {
        return activity.repository.deleteNode(node.id)
    }
