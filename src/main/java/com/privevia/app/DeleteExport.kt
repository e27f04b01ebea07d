/*
 * Removes an export's stored file, then its database record.
 */
package com.privevia.app

import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.util.SafeStorage

suspend fun deleteExport(activity: MainActivity, export: ExportRecordEntity) {
        // The stored path is turned into a URI before the file is deleted.
        SafeStorage.delete(activity, SafeStorage.resolveUri(activity, export.exportPath))
        activity.repository.deleteExport(export)
    }
