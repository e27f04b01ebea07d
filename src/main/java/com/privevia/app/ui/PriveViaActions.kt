/*
 * Declares the operations that UI code can call to work with categories, logs, photos, exports and
 * settings, without fixing how they are carried out. Only two members suspend; the other functions
 * return at once, and the syncService property exposes a service object.
 */
package com.privevia.app.ui

import android.graphics.Bitmap
import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.sync.SyncService

interface PriveViaActions {
    fun saveApiSettings(settings: ApiSettings)
    fun apiSettings(): ApiSettings
    /**
     * Both location calls suspend, so they must run from a coroutine, and report their outcome as
     * text rather than as a structured result.
     */
    suspend fun testLocationServices(): String
    suspend fun currentLocationText(): String
    fun editLog(node: CategoryNodeEntity)
    fun editPhoto(photo: PhotoRecordEntity)
    fun capturePhoto(node: CategoryNodeEntity)
    fun importPhoto(node: CategoryNodeEntity)
    fun recordVideo(node: CategoryNodeEntity)
    fun exportZip()
    fun shareLog(log: LogRecordEntity)
    fun shareNodeBatch(node: CategoryNodeEntity)
    fun deleteBatch(logs: List<LogRecordEntity>, photos: List<PhotoRecordEntity>)
    /**
     * includeRemark defaults to false here and in the single-photo share methods, so a caller must
     * opt in to attach remarks.
     */
    fun shareBatch(logs: List<LogRecordEntity>, photos: List<PhotoRecordEntity>, includeRemark: Boolean = false)
    fun requestLocationPermission()
    fun reload()
    val syncService: SyncService
    fun saveLog(log: LogRecordEntity, fields: Map<String, String>)
    /**
     * The edited image is passed as a separate Bitmap alongside the photo record it came from.
     */
    fun saveEditedPhoto(photo: PhotoRecordEntity, bitmap: Bitmap)
    fun shareEditedPhoto(photo: PhotoRecordEntity, bitmap: Bitmap)
    fun restorePhoto(photo: PhotoRecordEntity)
    fun permanentlyDeletePhoto(photo: PhotoRecordEntity)
    fun clearRecycleBin()
    fun addNode(parentId: Int?, name: String)
    fun renameNode(node: CategoryNodeEntity, name: String)
    fun moveNode(node: CategoryNodeEntity, newParentId: Int?)
    fun deleteNode(node: CategoryNodeEntity)
    fun sharePhoto(photo: PhotoRecordEntity, includeRemark: Boolean = false)
    fun sharePhotoAsFile(photo: PhotoRecordEntity, includeRemark: Boolean = false)
    fun openFile(path: String, mime: String)
    fun deleteExport(export: ExportRecordEntity)
    fun updatePhotoRemark(photo: PhotoRecordEntity, remark: String)
    fun deletePhoto(photo: PhotoRecordEntity)
    fun deleteLog(log: LogRecordEntity)
    fun resolvePhotoLocation(photo: PhotoRecordEntity)
    fun compressNodeImages(node: CategoryNodeEntity)
    fun updateFieldConfigs(configs: List<FieldConfigEntity>)
    fun clearAllData()
}
