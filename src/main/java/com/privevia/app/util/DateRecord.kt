/*
 * Holds a timestamp, a node id, a kind string and a title.
 */
package com.privevia.app.util

data class DateRecord(
    val time: Long,
    val nodeId: Int,
    val kind: String,
    val title: String
)
