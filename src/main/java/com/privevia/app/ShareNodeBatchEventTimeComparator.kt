package com.privevia.app

import com.privevia.app.data.LogRecordEntity

internal class ShareNodeBatchEventTimeComparator : Comparator<LogRecordEntity> {
    /**
     * Arguments are swapped, so the newest eventTime sorts first.
     */
    override fun compare(p0: LogRecordEntity, p1: LogRecordEntity): Int =
        compareValues(p1.eventTime, p0.eventTime)
}
