/*
 * Runs a two-way sync in the current mode, then copies the service status into syncStatus, or Idle
 * when service is null.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService

internal suspend fun syncBidirectionalAction(
    service: SyncService?,
    syncMode: MutableState<String>,
    syncStatus: MutableState<SyncService.SyncStatus>
) {
    service?.syncBidirectional(mode = syncModeOf(syncMode))
    setSyncStatus(syncStatus, service?.status ?: SyncService.SyncStatus.Idle)
}
