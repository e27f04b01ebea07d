package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService

/**
 * Pulls from the server in the current mode, then copies the service status into syncStatus,
 * falling back to Idle when service is null.
 */
internal suspend fun syncFromServerAction(
    service: SyncService?,
    syncMode: MutableState<String>,
    syncStatus: MutableState<SyncService.SyncStatus>
) {
    service?.syncFromServer(mode = syncModeOf(syncMode))
    setSyncStatus(syncStatus, service?.status ?: SyncService.SyncStatus.Idle)
}
