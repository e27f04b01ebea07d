/*
 * Runs one discovery pass for the UI. It raises the discovering flag and posts a searching
 * message, then stores the list returned by service.discover(). It then replaces the message with
 * either an empty-result hint or a count, and lowers the flag.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.DiscoveryService

internal suspend fun discoverComputersAction(
    state: PriveViaState,
    service: DiscoveryService,
    discovering: MutableState<Boolean>,
    discoveryMessage: MutableState<String>,
    discoveredServers: MutableState<List<DiscoveredSyncServer>>
) {
    setDiscovering(discovering, true)
    setDiscoveryMessage(discoveryMessage, state.t("正在搜索同一局域网内的电脑...", "Searching computers on the LAN..."))
    setDiscoveredServers(discoveredServers, service.discover())
    setDiscoveryMessage(
        discoveryMessage,
        if (discoveredServersOf(discoveredServers).isEmpty()) {
            state.t(
                "未发现电脑端服务，请确认电脑端已启动同步服务。",
                "No computer service found. Start sync service on Windows."
            )
        } else {
            state.t(
                "发现 ${discoveredServersOf(discoveredServers).size} 台电脑，选择后可连接。",
                "Found ${discoveredServersOf(discoveredServers).size} computer(s). Select one to connect."
            )
        }
    )
    setDiscovering(discovering, false)
}
