/*
 * Keeps cloud-sync configuration and bookkeeping in SharedPreferences: the Supabase URL and key, a
 * device id created once, and the push and pull timestamps. getConfig reads the stored strings
 * anew on every call, and settings wraps it in a Flow. The device name is never stored; it comes
 * from the build's manufacturer and model.
 */
package com.privevia.app.sync

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The cloud sync's settings: the Supabase project URL and API key; ready when both are set. */
data class CloudSyncSettings(
    val supabaseUrl: String,
    val apiKey: String,
    val deviceName: String
) {
    val isReady: Boolean get() = supabaseUrl.isNotBlank() && apiKey.isNotBlank()
}

/** Kept in the private "privevia_cloud_sync" preferences. */
class SyncSettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("privevia_cloud_sync", Context.MODE_PRIVATE)

    /** Each collection reads the stored values afresh. */
    val settings: Flow<CloudSyncSettings> = flow { emit(getConfig()) }

    fun getConfig(): CloudSyncSettings = CloudSyncSettings(
        supabaseUrl = prefs.getString("supabase_url", "") ?: "",
        apiKey = prefs.getString("supabase_api_key", "") ?: "",
        deviceName = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }
            .joinToString(" ").ifBlank { "Android" }
    )

    fun save(supabaseUrl: String, apiKey: String) {
        // Whitespace and trailing slashes are stripped before storing, so SupabaseRemoteApi can
        // append /rest/v1/ directly.
        prefs.edit().putString("supabase_url", supabaseUrl.trim().trimEnd('/'))
            .putString("supabase_api_key", apiKey.trim()).apply()
    }

    /**
     * The id is generated on the first call and stored with apply. apply updates the in-memory
     * preferences at once, so later calls return the same id.
     */
    fun getOrCreateDeviceId(): String = prefs.getString("device_id", null) ?: UuidGenerator.generate().also {
        prefs.edit().putString("device_id", it).apply()
    }

    /** 0 until the first accepted upload. */
    fun getLastPushAt(): Long = prefs.getLong("last_push_at", 0L)

    fun markUploaded() {
        // The time is taken on the device clock when the upload is marked, not from the server.
        prefs.edit().putLong("last_push_at", System.currentTimeMillis()).apply()
    }

    fun markPulled() {
        prefs.edit().putLong("last_pull_at", System.currentTimeMillis()).apply()
    }
}
