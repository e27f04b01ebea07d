/*
 * Delegates renaming to the repository; the name is not checked here.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity

internal suspend fun MainActivity.renameNodeNow(node: CategoryNodeEntity, name: String) {
    repository.renameNode(node, name)
}
