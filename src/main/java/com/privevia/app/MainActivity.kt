package com.privevia.app

/**
 * Thirty days in ms is 2,592,000,000, above Int range, hence Long.
 */
private const val RECYCLE_BIN_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L
