/*
 * Connects to a server picked from discovery, showing Connecting first and then copying the
 * service's resulting status into the shared UI state.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.SyncService
import com.privevia.app.sync.SyncService.SyncStatus

internal suspend fun connectDiscoveredServer(
    syncService: SyncService?,
    server: DiscoveredSyncServer,
    syncStatus: MutableState<SyncStatus>,
    connected: MutableState<Boolean>
) {
    syncStatus.value = SyncStatus.Connecting
    // A null service or a failed connect both leave connected false, because only an exact true
    // passes the comparison.
    connected.value = syncService?.connect(server.ip, server.port, server.trustToken) == true
    syncStatus.value = syncService?.status ?: SyncStatus.Idle
}
