package com.privevia.app.sync

import android.content.Context
import com.privevia.app.data.FieldLogDao
import com.privevia.app.util.SafeStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sync service: coordinates sync between the local database and the sync server.
 */
class SyncService(private val dao: FieldLogDao, private val syncState: SyncState, private val context: Context) {

    private var _status: SyncStatus = SyncStatus.Idle
    val status: SyncStatus get() = _status

    var autoBackupEnabled: Boolean
        get() = syncState.autoBackupEnabled
        set(value) { syncState.autoBackupEnabled = value }

    val savedServerIp: String get() = syncState.serverIp
    val savedServerPort: Int get() = syncState.serverPort
    /**
     * Trust needs both a saved address and a token.
     */
    val hasTrustedComputer: Boolean
        get() = syncState.serverIp.isNotBlank() && syncState.trustToken.isNotBlank()

    val trustedComputerStatus: String
        get() = if (hasTrustedComputer) {
            "已信任电脑：${syncState.serverIp}:${syncState.serverPort}"
        } else {
            "尚未信任电脑，请先搜索并选择电脑。"
        }

    suspend fun connect(ip: String, port: Int = 18520, trustToken: String? = null): Boolean {
        _status = SyncStatus.Connecting
        // With no token given, the stored token is used for the check.
        val client = SyncClient(ip, port, trustToken ?: syncState.trustToken)
        return try {
            val ok = client.checkStatus()
            if (ok) {
                syncState.serverIp = ip
                syncState.serverPort = port
                // A null or blank token never replaces the stored one, so reconnecting without a
                // token keeps the existing trust.
                if (!trustToken.isNullOrBlank()) {
                    syncState.trustToken = trustToken
                }
                _status = SyncStatus.Idle
                true
            } else { _status = SyncStatus.Error("无法连接到服务器 $ip:$port"); false }
        } catch (e: Exception) {
            // Any failure ends in Error status and false instead of throwing.
            _status = SyncStatus.Error("连接失败: ${e.message}"); false
        }
    }

    // Counts photos not yet synced and photos whose file can no longer be resolved.
    suspend fun scanBeforeSync(): PreSyncScanResult = withContext(Dispatchers.IO) {
        val allPhotos = dao.getPhotos()
        val localPhotos = allPhotos.filter { it.syncState == "LOCAL" }
        // Empty paths are not counted as missing, and every photo is checked, not only LOCAL ones.
        val missingCount = allPhotos.count { photo ->
            photo.filePath.isNotEmpty() && SafeStorage.resolveUri(context, photo.filePath) == null
        }
        PreSyncScanResult(
            unavailablePhotoCount = missingCount,
            localPhotoCount = localPhotos.size,
            totalPhotoCount = allPhotos.size,
            needsDialog = missingCount > 0 || localPhotos.isNotEmpty(),
        )
    }

}
