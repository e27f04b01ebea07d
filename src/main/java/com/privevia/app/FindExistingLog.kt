/*
 * Fetches today's log for a node by its id, and the result may be null.
 */
package com.privevia.app

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.LogRecordEntity

suspend fun findExistingLog(activity: MainActivity, node: CategoryNodeEntity): LogRecordEntity? {
        return activity.repository.getNodeLogForToday(node.id)
    }
