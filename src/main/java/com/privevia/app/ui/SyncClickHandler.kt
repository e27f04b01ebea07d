/*
 * Adapts a sync launch into a () -> Unit click callback that holds the scope, service and shared
 * UI states.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService
import kotlinx.coroutines.CoroutineScope

// Click handler that starts a sync action on the given scope.
internal class SyncClickHandler(
    private val scope: CoroutineScope,
    private val service: SyncService,
    private val syncMode: MutableState<String>,
    private val syncStatus: MutableState<SyncService.SyncStatus>,
    private val scanResult: MutableState<SyncService.PreSyncScanResult?>
) : () -> Unit {
    /**
     * Not suspending, so it fits the click callback type. All sync work is passed to
     * launchSyncAction.
     */
    override fun invoke() {
        launchSyncAction(scope, service, syncMode, syncStatus, scanResult)
    }
}
