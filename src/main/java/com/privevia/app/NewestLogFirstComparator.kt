/*
 * Orders LogRecordEntity values by eventTime, largest first, so a sorted list begins with the most
 * recent log.
 */
package com.privevia.app

import com.privevia.app.data.LogRecordEntity

internal class NewestLogFirstComparator : Comparator<LogRecordEntity> {
    /**
     * Arguments are swapped, so the newest eventTime sorts first.
     */
    override fun compare(a: LogRecordEntity, b: LogRecordEntity): Int =
        compareValues(b.eventTime, a.eventTime)
}
