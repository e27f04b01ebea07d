/*
 * Pushes and pulls sync rows through Supabase's PostgREST endpoints over HttpURLConnection.
 * uploadChanges tags each change's JSON with the device id and upserts the tables one after
 * another: projects, then category_nodes, then log_records. downloadChanges selects each table in
 * updatedAt order, optionally only rows newer than a timestamp. Every request goes through open,
 * which sets the auth headers and timeouts. Network I/O runs on Dispatchers.IO, and connection
 * errors are not caught, so they reach the caller as exceptions.
 */
package com.privevia.app.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What a push sends: the rows changed since the last push. */
data class SyncUploadRequest(
    val deviceId: String,
    val projects: List<ProjectChange>,
    val nodes: List<CategoryNodeChange>,
    val logs: List<LogRecordChange>
)

/** Rows the server accepted, per table. */
data class SupabaseUploadResult(val success: Boolean, val project: Int, val node: Int, val log: Int)

data class SupabaseDownload(
    val projects: List<ProjectChange>,
    val nodes: List<CategoryNodeChange>,
    val logs: List<LogRecordChange>
)

/**
 * Supabase's REST API (PostgREST under /rest/v1/): the apikey and Authorization headers on every
 * call, rows upserted by uuid.
 */
class SupabaseRemoteApi {
    /**
     * Returns true when the server accepted the device row and false on a non-2xx reply.
     */
    suspend fun ensureDevice(settings: CloudSyncSettings, deviceId: String, deviceName: String): Boolean =
        upsert(settings, "devices", listOf(JSONObject().put("uuid", deviceId).put("name", deviceName))) != null

    suspend fun uploadChanges(settings: CloudSyncSettings, deviceId: String, payload: SyncUploadRequest): SupabaseUploadResult {
        // PostgREST takes a batch only when every row has the same keys, so absent nullable keys
        // are written as null.
        fun rows(list: List<JSONObject>, vararg nullable: String) = list.map { row ->
            row.put("deviceId", deviceId).also { nullable.forEach { key -> if (!it.has(key)) it.put(key, JSONObject.NULL) } }
        }
        // Each table is its own request, so a later failure leaves the rows of earlier tables in
        // place on the server. Node and log rows are sent after project rows within one upload.
        val projects = upsert(settings, "projects", rows(payload.projects.map { it.toJson() }, "deletedAt"))
        val nodes = upsert(settings, "category_nodes", rows(payload.nodes.map { it.toJson() }, "parentUuid", "deletedAt"))
        val logs = upsert(settings, "log_records", rows(payload.logs.map { it.toJson() }, "latitude", "longitude", "deletedAt"))
        // A failed table counts as 0. For example, projects 3, nodes null and logs 5 give
        // success=false with project=3, node=0, log=5.
        return SupabaseUploadResult(
            success = projects != null && nodes != null && logs != null,
            project = projects ?: 0, node = nodes ?: 0, log = logs ?: 0
        )
    }

    /** A null lastPullAt asks for every row. */
    suspend fun downloadChanges(settings: CloudSyncSettings, lastPullAt: Long?): SupabaseDownload {
        // For lastPullAt 1700 the filter becomes &updatedAt=gt.1700. The comparison is strictly
        // greater, so a row stamped exactly at lastPullAt is not fetched again.
        val filter = lastPullAt?.let { "&updatedAt=gt.$it" }.orEmpty()
        return SupabaseDownload(
            projects = select(settings, "projects", filter).toList { ProjectChange.fromJson(it) },
            nodes = select(settings, "category_nodes", filter).toList { CategoryNodeChange.fromJson(it) },
            logs = select(settings, "log_records", filter).toList { LogRecordChange.fromJson(it) }
        )
    }

    /** Returns how many rows the server holds from this call, or null when it refused. */
    private suspend fun upsert(settings: CloudSyncSettings, table: String, rows: List<JSONObject>): Int? {
        // An empty batch sends no request and reports 0, which uploadChanges counts as success.
        if (rows.isEmpty()) return 0
        val conn = open(settings, "$table?on_conflict=uuid", "POST")
        return withContext(Dispatchers.IO) {
            try {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // merge-duplicates together with on_conflict=uuid makes the POST an
                // insert-or-update keyed by uuid. return=representation makes the reply carry the
                // written rows, and their count becomes the result.
                conn.setRequestProperty("Prefer", "resolution=merge-duplicates,return=representation")
                conn.outputStream.use { it.write(JSONArray(rows).toString().toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode !in 200..299) null
                else JSONArray(conn.inputStream.bufferedReader().use { it.readText() }).length()
            } finally {
                conn.disconnect()
            }
        }
    }

    private suspend fun select(settings: CloudSyncSettings, table: String, filter: String): JSONArray {
        val conn = open(settings, "$table?select=*$filter&order=updatedAt.asc", "GET")
        return withContext(Dispatchers.IO) {
            try {
                // A failed reply is read from errorStream, which may be null. Its first 300
                // characters go into the thrown message, so one refused table aborts the whole
                // downloadChanges.
                val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}: ${body.take(300)}")
                JSONArray(body)
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * supabaseUrl is stored without a trailing slash (save trims it), so joining it with /rest/v1/
     * gives a single slash.
     */
    private fun open(settings: CloudSyncSettings, path: String, method: String): HttpURLConnection =
        (URL("${settings.supabaseUrl}/rest/v1/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("apikey", settings.apiKey)
            setRequestProperty("Authorization", "Bearer ${settings.apiKey}")
            connectTimeout = 10000
            readTimeout = 60000
        }
}
