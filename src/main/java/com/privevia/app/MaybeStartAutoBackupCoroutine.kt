/*
 * Makes one automatic backup attempt: it looks for a sync server on the network, connects to it,
 * and pushes an incremental sync.
 */
package com.privevia.app

import com.privevia.app.sync.DiscoveryService
import com.privevia.app.sync.SyncService

internal class MaybeStartAutoBackupCoroutine(
    private val service: SyncService
) {
    suspend fun run() {
        // The attempt is recorded before discovery, so it counts even when no server is reached.
        service.markAutoBackupAttemptNow()
        // If discovery fails, the list is empty and the saved address is used.
        val discovered = runCatching { DiscoveryService().discover() }.getOrDefault(emptyList())
        // Prefer a discovered server that provides a trust token, then any discovered one, then the saved address
        val target = discovered.firstOrNull { it.trustToken.isNotBlank() } ?: discovered.firstOrNull()
        val ip = target?.ip ?: service.savedServerIp
        // With no discovered or saved address, there is nothing to connect to.
        if (ip.isBlank()) return
        val port = target?.port ?: service.savedServerPort
        val connected = service.connect(ip, port, target?.trustToken)
        if (connected) service.syncToServer(mode = "incremental")
    }
}
