/*
 * Passes the edited log to the repository's saveNodeLog, returning its Int result.
 */
package com.privevia.app

import com.privevia.app.data.LogRecordEntity

internal suspend fun MainActivity.writeNodeLog(edited: LogRecordEntity): Int =
    repository.saveNodeLog(edited)
