/*
 * Adds the current coordinates and a resolved location text to a photo record, returning a
 * modified copy or null.
 */
package com.privevia.app.util

import android.content.Context
import android.content.SharedPreferences
import com.privevia.app.data.PhotoRecordEntity

class LocationEnrichmentService(
    private val context: Context,
    private val prefs: SharedPreferences
) {
    suspend fun enrich(media: PhotoRecordEntity): PhotoRecordEntity? {
        // Returns null, and makes no copy, when getCurrentLocation yields no fix.
        val location = getCurrentLocation(context) ?: return null
        val loc = resolveLocationAndWeather(
            context,
            prefs,
            location.latitude,
            location.longitude
        )
        // The input record is left as it is; copy builds a new instance with only these three
        // fields replaced.
        return media.copy(
            latitude = location.latitude,
            longitude = location.longitude,
            locationText = loc
        )
    }
}
