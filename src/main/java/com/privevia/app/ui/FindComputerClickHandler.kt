package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.DiscoveryService
import kotlinx.coroutines.CoroutineScope

// Click handler that starts a LAN search for sync computers.
internal class FindComputerClickHandler(
    private val scope: CoroutineScope,
    private val state: PriveViaState,
    private val service: DiscoveryService,
    private val discovering: MutableState<Boolean>,
    private val discoveryMessage: MutableState<String>,
    private val discoveredServers: MutableState<List<DiscoveredSyncServer>>
) : () -> Unit {
    /**
     * A () -> Unit, so it can be passed as a click callback. The work is handed
     * to launchDiscovery on scope.
     */
    override fun invoke() {
        launchDiscovery(scope, state, service, discovering, discoveryMessage, discoveredServers)
    }
}
