/*
 * Deletes one log record through the activity's repository.
 */
package com.privevia.app

import com.privevia.app.data.LogRecordEntity

suspend fun deleteLog(activity: MainActivity, log: LogRecordEntity) {
        activity.repository.deleteLog(log)
    }
