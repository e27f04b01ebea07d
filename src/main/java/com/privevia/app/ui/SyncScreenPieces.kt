/*
 * Wraps reads and writes of Compose MutableState values in named functions and starts the sync
 * screen's discovery and push work on a caller-supplied coroutine scope. launchDiscovery passes
 * the discovering flag, message and server-list states unchanged to discoverComputersAction inside
 * a new coroutine. launchSyncAction runs syncToServerAndStatus and then clears the scan result, in
 * that order, within one coroutine.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.DiscoveryService
import com.privevia.app.sync.SyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and launchers of the sync-screen pieces.
internal fun isDiscovering(discovering: MutableState<Boolean>): Boolean = discovering.value
internal fun setDiscovering(discovering: MutableState<Boolean>, value: Boolean) { discovering.value = value }
internal fun setDiscoveryMessage(message: MutableState<String>, value: String) { message.value = value }
internal fun discoveredServersOf(servers: MutableState<List<DiscoveredSyncServer>>): List<DiscoveredSyncServer> = servers.value
internal fun setDiscoveredServers(servers: MutableState<List<DiscoveredSyncServer>>, value: List<DiscoveredSyncServer>) { servers.value = value }
internal fun syncModeOf(syncMode: MutableState<String>): String = syncMode.value
internal fun setSyncStatus(status: MutableState<SyncService.SyncStatus>, value: SyncService.SyncStatus) { status.value = value }
internal fun setIsScanning(isScanning: MutableState<Boolean>, value: Boolean) { isScanning.value = value }
internal fun setScanResult(scanResult: MutableState<SyncService.PreSyncScanResult?>, value: SyncService.PreSyncScanResult?) { scanResult.value = value }
internal fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

internal fun launchDiscovery(
    scope: CoroutineScope,
    state: PriveViaState,
    service: DiscoveryService,
    discovering: MutableState<Boolean>,
    discoveryMessage: MutableState<String>,
    discoveredServers: MutableState<List<DiscoveredSyncServer>>,
) {
    // The action runs inside the launched coroutine, so launchDiscovery returns at once and the
    // states change later, when the action writes them.
    scope.launch { discoverComputersAction(state, service, discovering, discoveryMessage, discoveredServers) }
}

/** Pushes phone -> computer; a scan made before the push no longer holds afterwards. */
internal fun launchSyncAction(
    scope: CoroutineScope,
    service: SyncService,
    syncMode: MutableState<String>,
    syncStatus: MutableState<SyncService.SyncStatus>,
    scanResult: MutableState<SyncService.PreSyncScanResult?>,
) {
    scope.launch {
        syncToServerAndStatus(service, syncMode, syncStatus)
        // This runs only after syncToServerAndStatus returns in the same coroutine; if that call
        // throws, this line is skipped and the earlier scan result stays.
        setScanResult(scanResult, null)
    }
}
