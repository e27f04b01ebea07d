/*
 * Runs a pre-sync scan while isScanning is set. With a null service, the stored scan result
 * becomes null.
 */
package com.privevia.app.ui

import androidx.compose.runtime.MutableState
import com.privevia.app.sync.SyncService

internal suspend fun scanBeforeSyncAction(
    service: SyncService?,
    isScanning: MutableState<Boolean>,
    scanResult: MutableState<SyncService.PreSyncScanResult?>
) {
    setIsScanning(isScanning, true)
    setScanResult(scanResult, service?.scanBeforeSync())
    setIsScanning(isScanning, false)
}
