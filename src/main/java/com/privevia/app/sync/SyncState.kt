/*
 * Persists sync settings and progress markers in a SharedPreferences file, exposing each one as a
 * property that reads or writes its key directly with no in-memory copy. Every getter supplies a
 * default for a missing key, so a fresh install reads zeros, empty strings, incremental mode, port
 * 18520 and auto backup off. The device ID is created lazily on first request and then kept across
 * launches.
 */
package com.privevia.app.sync

import android.content.Context

/**
 * Backed by the private "privevia_sync" preferences. Setters use apply(), so reads see a new value
 * at once while the disk write happens later.
 */
class SyncState(context: Context) {
    /**
     * These strings are the stored key names; renaming one makes previously saved values
     * unreachable, and the getter falls back to its default.
     */
    companion object {
        private const val KEY_LAST_SYNC = "last_sync_time"
        private const val KEY_LAST_PULL = "last_pull_time"
        private const val KEY_SYNC_MODE = "sync_mode"
        private const val KEY_SERVER_IP = "server_ip"
        private const val KEY_SERVER_PORT = "server_port"
        private const val KEY_TRUST_TOKEN = "trust_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_AUTO_BACKUP_ENABLED = "auto_backup_enabled"
        private const val KEY_LAST_AUTO_BACKUP_ATTEMPT = "last_auto_backup_attempt"
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs = context.getSharedPreferences("privevia_sync", Context.MODE_PRIVATE)

    var lastSyncTime: Long
        get() = prefs.getLong(KEY_LAST_SYNC, 0)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC, value).apply()

    var lastPullTime: Long
        get() = prefs.getLong(KEY_LAST_PULL, 0)
        set(value) = prefs.edit().putLong(KEY_LAST_PULL, value).apply()

    /**
     * The elvis fallback turns the nullable result of getString into a non-null String.
     */
    var syncMode: String
        get() = prefs.getString(KEY_SYNC_MODE, "incremental") ?: "incremental"
        set(value) = prefs.edit().putString(KEY_SYNC_MODE, value).apply()

    var serverIp: String
        get() = prefs.getString(KEY_SERVER_IP, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SERVER_IP, value).apply()

    var serverPort: Int
        get() = prefs.getInt(KEY_SERVER_PORT, 18520)
        set(value) = prefs.edit().putInt(KEY_SERVER_PORT, value).apply()

    var trustToken: String
        get() = prefs.getString(KEY_TRUST_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TRUST_TOKEN, value).apply()

    var autoBackupEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_BACKUP_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_BACKUP_ENABLED, value).apply()

    var lastAutoBackupAttempt: Long
        get() = prefs.getLong(KEY_LAST_AUTO_BACKUP_ATTEMPT, 0)
        set(value) = prefs.edit().putLong(KEY_LAST_AUTO_BACKUP_ATTEMPT, value).apply()

    /**
     * 获取设备唯一ID，首次调用时自动生成UUID并持久化
     */
    fun getDeviceId(): String {
        // A stored ID is returned as is; otherwise a new random UUID is written with apply() and
        // returned, so later calls read the same value back.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val newId = UuidGenerator.generate()
            prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
            newId
        }
    }
}
