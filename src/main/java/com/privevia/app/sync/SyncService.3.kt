package com.privevia.app.sync

import android.os.Build

class SyncService(private val syncState: SyncState) {

    var status: SyncStatus = SyncStatus.Idle
        private set

    fun markAutoBackupAttemptNow() {
        syncState.lastAutoBackupAttempt = System.currentTimeMillis()
    }

    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }

    /**
     * Pull changes from server (server -> phone).
     */
    suspend fun syncFromServer(
        projectName: String = "Default Project",
        mode: String = syncState.syncMode
    ) {
        // Without a server IP this reports an error and returns before syncMode is changed.
        val ip = syncState.serverIp.ifEmpty {
            status = SyncStatus.Error("请先连接到服务器")
            return
        }

        // Saved before contacting the server, so the chosen mode persists even if the pull fails.
        syncState.syncMode = mode

        try {
            val client = SyncClient(ip, syncState.serverPort, syncState.trustToken)
            // A full pull starts from the beginning; otherwise only changes since the last pull
            val since = if (mode == "full") 0L else syncState.lastPullTime

            status = SyncStatus.SyncingRecords("正在从电脑读取变更...")
            val response = client.fetchChanges(since, mode)

            if (!response.success) {
                status = SyncStatus.Error("电脑端同步失败: ${response.error.ifEmpty { "unknown" }}")
                return
            }

            status = SyncStatus.SyncingRecords("正在写入本地数据库...")
            val result = applyRemoteChanges(response.changes, client, mode, projectName)

            // Advanced only after changes are applied. An exception before this point leaves it
            // unchanged, so the next incremental pull retries the same range. A zero or negative
            // server timestamp falls back to the phone clock.
            syncState.lastPullTime = response.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis()
            status = SyncStatus.Complete(
                result.accepted,
                result.skipped,
                "Downloaded ${result.downloadedFiles} files, skipped ${result.skipped}",
                result.logCount,
                result.photoCount,
                result.videoCount
            )
        } catch (e: Exception) {
            status = SyncStatus.Error("从电脑同步失败: ${e.message}")
        }
    }

    /**
     * Full sync: push local changes to server, then pull server changes to phone.
     */
    suspend fun syncBidirectional(
        projectName: String = "Default Project",
        mode: String = syncState.syncMode
    ) {
        syncToServer(projectName, mode)
        // Stops when the push left an Error status, so the pull never runs after a failed push and
        // the push error stays visible.
        if (status is SyncStatus.Error) return
        syncFromServer(projectName, mode)
    }

}
