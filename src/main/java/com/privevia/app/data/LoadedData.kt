/*
 * Holds one project's loaded rows together, with deleted photos optional and empty by default.
 */
package com.privevia.app.data

data class LoadedData(
    val projectId: Int,
    val nodes: List<CategoryNodeEntity>,
    val photos: List<PhotoRecordEntity>,
    val logs: List<LogRecordEntity>,
    val exports: List<ExportRecordEntity>,
    val fieldConfigs: List<FieldConfigEntity>,
    val deletedPhotos: List<PhotoRecordEntity> = emptyList()
)
