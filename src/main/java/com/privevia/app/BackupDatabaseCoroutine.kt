/*
 * Runs an immediate database backup through the activity from a coroutine.
 */
package com.privevia.app

internal class BackupDatabaseCoroutine(
    private val activity: MainActivity
) {
    suspend fun run() {
        activity.backupDatabaseNow()
    }
}
