package com.privevia.app.sync

import android.content.Context

class SyncService(
    private val context: Context,
    private val settings: SettingsRepository,
    private val logRepo: LogRepository
) {

    // ── Result types ──

    data class PreSyncScanResult(
        val missingFiles: Int = 0,
        val pendingUploads: Int = 0,
        val totalMedia: Int = 0,
        val hasIssues: Boolean = false
    )

    private data class ApplyResult(
        val accepted: Int = 0,
        val skipped: Int = 0,
        val downloadedFiles: Int = 0,
        val logCount: Int = 0,
        val photoCount: Int = 0,
        val videoCount: Int = 0
    )

    sealed class SyncStatus {
        data object Idle : SyncStatus()
        data object Connecting : SyncStatus()
        data class UploadingFiles(val current: Int, val total: Int) : SyncStatus()
        data class DownloadingFiles(val current: Int, val total: Int) : SyncStatus()
        data class SyncingRecords(val progress: String) : SyncStatus()
        data class Complete(
            val accepted: Int,
            val conflicts: Int,
            val detail: String = "",
            val logCount: Int = 0,
            val photoCount: Int = 0,
            val videoCount: Int = 0
        ) : SyncStatus()
        data class Error(val message: String) : SyncStatus()
    }

    /**
     * 从文件路径提取相对路径
     * 支持各种格式：
     * - photos/file.jpg
     * - content://...
     * - /sdcard/DCIM/PriveVia/Photos/file.jpg
     */
    private fun extractRelativePath(filePath: String, fileName: String = "", mediaType: String = ""): String {
        // Backslashes become slashes so the markers below also match Windows-style paths.
        val normalized = filePath.replace("\\", "/")
        // 已经是相对路径格式
        if (normalized.startsWith("photos/", ignoreCase = true) ||
            normalized.startsWith("videos/", ignoreCase = true)) {
            return normalized
        }
        // 尝试从 PriveVia 目录名提取
        for ((dirName, relativeDir) in listOf("Photos" to "photos", "Videos" to "videos")) {
            val priveViaDir = "/DCIM/PriveVia/$dirName/"
            // lastIndexOf picks the deepest match, so "/sdcard/DCIM/PriveVia/Photos/a.jpg" becomes
            // "photos/a.jpg" even if an outer folder has the same name.
            val priveViaIdx = normalized.lastIndexOf(priveViaDir, ignoreCase = true)
            if (priveViaIdx >= 0) {
                val after = normalized.substring(priveViaIdx + priveViaDir.length)
                // A path ending at the folder itself leaves nothing after it and falls through.
                if (after.isNotBlank()) {
                    return "$relativeDir/$after"
                }
            }
        }
        // 尝试从绝对路径中提取相对路径
        val standardDirs = listOf("photos", "videos", "compressed", "media")
        // List order decides, not position in the path: a "photos" segment wins over a deeper
        // "compressed" one.
        for (dir in standardDirs) {
            val markerSlash = "/" + dir + "/"
            val idx = normalized.lastIndexOf(markerSlash, ignoreCase = true)
            if (idx >= 0) {
                // Skipping the leading slash keeps the directory as spelled, so
                // "/x/Compressed/a.jpg" gives "Compressed/a.jpg".
                return normalized.substring(idx + 1)
            }
        }
        // Content URI 或其他格式中包含文件名
        if (normalized.endsWith(fileName, ignoreCase = true)) {
            return fileName
        }
        // 最后尝试：根据 MediaType 推断目录
        val inferredDir = when {
            // Any other type, empty included, goes under photos.
            mediaType.equals("VIDEO", ignoreCase = true) -> "videos"
            else -> "photos"
        }
        return "$inferredDir/$fileName"
    }

}
