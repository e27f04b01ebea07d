/*
 * Runs a sync in the selected mode, then copies the service's status into UI state, or Idle when
 * there is no service.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService
import com.privevia.app.sync.SyncService.SyncStatus

internal suspend fun syncToServerAndStatus(
    syncService: SyncService?,
    syncMode: MutableState<String>,
    syncStatus: MutableState<SyncStatus>
) {
    syncService?.syncToServer(mode = syncMode.value)
    syncStatus.value = syncService?.status ?: SyncStatus.Idle
}
