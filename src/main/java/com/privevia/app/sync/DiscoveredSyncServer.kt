/*
 * Describes one discovered sync server; its display name adds the workspace after a dash only when
 * that name isn't blank.
 */
package com.privevia.app.sync

data class DiscoveredSyncServer(
    val deviceId: String,
    val deviceName: String,
    val ip: String,
    val port: Int,
    val version: String,
    val workspaceName: String,
    val url: String,
    val trustToken: String
) {
    val displayName: String
        get() = if (workspaceName.isBlank()) deviceName else "$deviceName - $workspaceName"
}
