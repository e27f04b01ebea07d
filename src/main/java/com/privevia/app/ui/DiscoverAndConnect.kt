/*
 * Runs discovery, takes the first server found, connects to it and, on success, syncs in the
 * chosen mode, updating the shared Compose states as each step finishes. The discovering flag
 * stays true for the whole run and is cleared on both the empty and the normal exit.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.DiscoveryService
import com.privevia.app.sync.SyncService
import com.privevia.app.sync.SyncService.SyncStatus

/** Finds the first computer on the network, connects to it and, if that works, starts a backup. */
internal suspend fun discoverAndConnect(
    state: PriveViaState,
    discoveryService: DiscoveryService,
    syncService: SyncService?,
    discovering: MutableState<Boolean>,
    discoveryMessage: MutableState<String>,
    discoveredServers: MutableState<List<DiscoveredSyncServer>>,
    serverIp: MutableState<String>,
    syncStatus: MutableState<SyncStatus>,
    connected: MutableState<Boolean>,
    syncMode: MutableState<String>
) {
    discovering.value = true
    discoveryMessage.value = state.t("正在搜索电脑并准备备份...", "Searching computer and preparing backup...")
    // The full list is kept for display even though only its first entry is used here.
    discoveredServers.value = discoveryService.discover()
    val discovered = discoveredServers.value.firstOrNull()
    // An empty result ends early with a message and no status change, so syncStatus keeps its
    // previous value.
    if (discovered == null) {
        discoveryMessage.value = state.t("未发现电脑端服务。", "No computer service found.")
        discovering.value = false
        return
    }
    serverIp.value = discovered.ip
    syncStatus.value = SyncStatus.Connecting
    connected.value = syncService?.connect(discovered.ip, discovered.port, discovered.trustToken) == true
    // A true connected implies a non-null service; the extra check lets syncService be smart-cast.
    if (connected.value && syncService != null) {
        syncService.syncToServer(mode = syncMode.value)
    }
    // Status is read after the sync, so it reflects the sync's outcome and not just the
    // connection.
    syncStatus.value = syncService?.status ?: SyncStatus.Idle
    discovering.value = false
}
