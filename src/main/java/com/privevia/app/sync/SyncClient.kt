/*
 * Talks HTTP to a sync server at a given IP and port, with each call moved onto the IO dispatcher.
 * The endpoints are a status probe, pushing changes (POST) and pulling changes since a point
 * (GET), media download and multipart upload, and a finish notice. Every call except the probe
 * builds its connection through openConnection, which adds shared headers and timeouts. Bodies are
 * read with readResponseText, and JSON is turned into response objects by the parse helpers, which
 * report bad JSON as failure results. Each connection is disconnected in a finally block, whether
 * the call succeeds or fails.
 */
package com.privevia.app.sync

import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Android 同步 HTTP 客户端。
 * 连接到桌面端 PriveVia 同步服务器，处理双向照片数据同步。
 * 端口默认 18520，支持 JSON 变更交换和媒资文件传输。
 */
class SyncClient(
    private val serverIp: String,
    private val port: Int = 18520,
    private val trustToken: String = ""
) {

    /**
     * This is a getter, so the URL is rebuilt from serverIp and port on each use.
     */
    private val baseUrl get() = "http://$serverIp:$port"

    /** 检查同步服务器是否可达 */
    suspend fun checkStatus(): Boolean = withContext(Dispatchers.IO) {
        // Each catch rethrows the same exception type with the target in the message, so callers
        // can still tell refusal, timeout and bad host apart. Other IO errors pass through
        // unchanged, and the result is false only for a non-2xx reply.
        try {
            val url = URL("$baseUrl/sync/status")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // These short 5-second timeouts suit a reachability probe. openConnection is not used
            // here, so neither the token header nor Connection: close is sent.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            try {
                // Reading responseCode performs the connect and request; for example 204 gives
                // true and 404 gives false.
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (e: ConnectException) {
            throw ConnectException("Connection refused: $baseUrl")
        } catch (e: SocketTimeoutException) {
            throw SocketTimeoutException("Connection timed out: $baseUrl")
        } catch (e: UnknownHostException) {
            throw UnknownHostException("Unknown host: $serverIp")
        }
    }

    /** 向服务器发送变更数据 */
    suspend fun sendChanges(request: SyncRequest): SyncResponse =
        withContext(Dispatchers.IO) {
            val conn = openConnection("$baseUrl/sync/changes", "POST")
            try {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                // 发送请求数据
                val json = request.toJson()
                // use closes the output stream, which ends the request body before responseCode is
                // read.
                conn.outputStream.use { os ->
                    os.write(json.toString().toByteArray(Charsets.UTF_8))
                }

                // For a non-2xx status, readResponseText reads the error stream, so the server's
                // own message goes into the error text, cut to 300 characters.
                val status = conn.responseCode
                val responseText = readResponseText(conn)
                // Only exactly 200 is accepted here, so 201 or 204 becomes a failure result, while
                // uploadMedia and finishSync accept any 2xx.
                if (status != HttpURLConnection.HTTP_OK) {
                    return@withContext SyncResponse(
                        success = false,
                        error = "HTTP $status: ${responseText.take(300)}"
                    )
                }
                // A blank 200 body gets its own message instead of falling through to a JSON parse
                // error.
                if (responseText.isBlank()) {
                    return@withContext SyncResponse(
                        success = false,
                        error = "服务器返回空响应，请重启电脑端同步服务并确认使用最新 Windows 端程序。"
                    )
                }

                parseSyncResponse(responseText)
            } finally {
                conn.disconnect()
            }
        }

    /** 获取用于增量同步的服务器新变更 */
    suspend fun fetchChanges(since: Long, mode: String): SyncPullResponse =
        withContext(Dispatchers.IO) {
            // mode is form-encoded, so "a b" becomes "a+b"; since is a Long and needs no encoding.
            val encodedMode = URLEncoder.encode(mode, "UTF-8")
            val conn = openConnection("$baseUrl/sync/changes?since=$since&mode=$encodedMode", "GET")
            try {
                val status = conn.responseCode
                val responseText = readResponseText(conn)
                if (status != HttpURLConnection.HTTP_OK) {
                    return@withContext SyncPullResponse(
                        success = false,
                        error = "HTTP $status: ${responseText.take(300)}"
                    )
                }
                if (responseText.isBlank()) {
                    return@withContext SyncPullResponse(
                        success = false,
                        error = "服务器返回空响应，请重启电脑端同步服务并确认使用最新 Windows 端程序。"
                    )
                }

                parsePullResponse(responseText)
            } finally {
                conn.disconnect()
            }
        }

    /** 下载媒资文件并写入 output（output 不会被关闭） */
    suspend fun downloadMedia(uuid: String, output: OutputStream): Boolean =
        withContext(Dispatchers.IO) {
            val conn = openConnection("$baseUrl/sync/media/$uuid", "GET")
            try {
                val status = conn.responseCode
                // On a non-2xx status the result is false and output is left untouched.
                if (status !in 200..299) return@withContext false
                // Only the connection's stream is closed; output stays open for the caller. If a
                // read fails partway, bytes already copied remain in output and the exception
                // propagates.
                conn.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                }
                true
            } finally {
                conn.disconnect()
            }
        }

    /** 上传媒资文件 */
    suspend fun uploadMedia(
        uuid: String,
        input: InputStream,
        fileName: String,
        mediaType: String,
        relativePath: String,
        syncId: String = ""
    ): Boolean =
        withContext(Dispatchers.IO) {
            val conn = openConnection("$baseUrl/sync/media/$uuid", "POST")
            try {
                conn.doOutput = true
                // Chunked streaming sends the body without first computing a Content-Length, so
                // input of unknown size is never buffered whole in memory.
                conn.setChunkedStreamingMode(8192)
                val boundary = "PriveViaBoundary"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                // 用 multipart 格式发送
                conn.outputStream.use { os ->
                    fun writeTextPart(name: String, value: String) {
                        os.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                        os.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
                        os.write("$value\r\n".toByteArray(Charsets.UTF_8))
                    }
                    writeTextPart("fileName", fileName)
                    writeTextPart("mediaType", mediaType)
                    writeTextPart("relativePath", relativePath)
                    // With the default empty syncId, the field is left out entirely rather than
                    // sent empty.
                    if (syncId.isNotEmpty()) writeTextPart("syncId", syncId)
                    os.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                    os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
                    os.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8))
                    // This closes the caller's input stream, unlike downloadMedia, which leaves
                    // its stream open.
                    input.use { source ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (source.read(buffer).also { read = it } != -1) {
                            os.write(buffer, 0, read)
                        }
                    }
                    // The leading CRLF ends the file bytes, and the trailing "--" marks the
                    // closing delimiter.
                    os.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                }

                // readResponseText checks responseCode itself, so reading the body before the
                // status still picks the right stream.
                val responseText = readResponseText(conn)
                val status = conn.responseCode

                // Success needs a 2xx status and either an empty body or a body whose success
                // field is not false. A missing field or an unparsable body both count as success,
                // so 200 with {"success":false} gives false and 200 with "OK" gives true.
                status in 200..299 && (
                    responseText.isBlank() ||
                        runCatching { JSONObject(responseText).optBoolean("success", true) }.getOrDefault(true)
                    )
            } finally {
                conn.disconnect()
            }
        }

    /** 通知服务器完成本次同步 */
    suspend fun finishSync(request: FinishSyncRequest): Boolean =
        withContext(Dispatchers.IO) {
            // The outer catch turns any Exception, including connect failures, into false.
            try {
                val conn = openConnection("$baseUrl/sync/finish", "POST")
                try {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { os ->
                        os.write(request.toJson().toString().toByteArray(Charsets.UTF_8))
                    }
                    val status = conn.responseCode
                    // The body is read only for 2xx statuses; the finally block still disconnects.
                    if (status !in 200..299) return@withContext false
                    val responseText = readResponseText(conn)
                    responseText.isBlank() ||
                        runCatching { JSONObject(responseText).optBoolean("success", true) }.getOrDefault(true)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                false
            }
        }

    private fun openConnection(url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connection: close asks the server not to keep the socket alive, so each call starts
        // fresh.
        conn.setRequestProperty("Connection", "close")
        // The token header is added only when trustToken is non-blank, so with the default "" it
        // is never sent.
        if (trustToken.isNotBlank()) {
            conn.setRequestProperty("X-PriveVia-Token", trustToken)
        }
        conn.connectTimeout = 10000
        // The 120-second read timeout leaves room for large media transfers and slow server-side
        // change processing.
        conn.readTimeout = 120000
        return conn
    }

    private fun readResponseText(conn: HttpURLConnection): String {
        // errorStream can be null when the error reply has no body; orEmpty then yields "".
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    private fun parseSyncResponse(responseText: String): SyncResponse =
        try {
            // Throwable is caught, so any failure inside fromJson, not only bad JSON, becomes a
            // failure result carrying the message and the first 300 characters of the body.
            SyncResponse.fromJson(JSONObject(responseText))
        } catch (e: Throwable) {
            SyncResponse(
                success = false,
                error = "服务器返回非 JSON 响应: ${e.message}; 内容: ${responseText.take(300)}"
            )
        }

    private fun parsePullResponse(responseText: String): SyncPullResponse =
        try {
            // Handles pull responses the same way, so parse failures never throw to fetchChanges'
            // callers.
            SyncPullResponse.fromJson(JSONObject(responseText))
        } catch (e: Throwable) {
            SyncPullResponse(
                success = false,
                error = "服务器返回非 JSON 响应: ${e.message}; 内容: ${responseText.take(300)}"
            )
        }
}
