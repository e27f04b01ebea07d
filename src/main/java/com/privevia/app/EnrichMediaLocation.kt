/*
 * Saves an already enriched photo record by updating it in the repository.
 */
package com.privevia.app

import com.privevia.app.data.PhotoRecordEntity

suspend fun enrichMediaLocation(activity: MainActivity, enriched: PhotoRecordEntity) {
                activity.repository.updatePhoto(enriched)
            }
