/*
 * Connects to a typed address the same way as the discovered-server path, but passes only the
 * trimmed IP.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService
import com.privevia.app.sync.SyncService.SyncStatus

internal suspend fun connectEnteredIp(
    syncService: SyncService?,
    serverIp: MutableState<String>,
    syncStatus: MutableState<SyncStatus>,
    connected: MutableState<Boolean>
) {
    syncStatus.value = SyncStatus.Connecting
    // Trimming drops stray spaces before the address reaches connect, while the stored field text
    // stays as typed.
    connected.value = syncService?.connect(serverIp.value.trim()) == true
    syncStatus.value = syncService?.status ?: SyncStatus.Idle
}
