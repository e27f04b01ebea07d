/*
 * Builds an edited log record from trimmed form fields, stores it off the main thread, then
 * reloads the screen.
 */
package com.privevia.app

import com.privevia.app.data.LogRecordEntity
import com.privevia.app.util.getCurrentLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.saveLogAndReload(log: LogRecordEntity, fields: Map<String, String>) {
    // Only a new record (id 0) gets a location fix; without permission it asks for permission and
    // saves with no location this time.
    val location = if (log.id == 0) {
        if (hasLocationPermission()) getCurrentLocation(this) else {
            requestLocationPermission.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
            null
        }
    } else null
    val now = System.currentTimeMillis()
    // Existing coordinates are kept, and a fresh fix only fills a missing one; absent fields
    // become empty strings, and source is always set to Node.
    val edited = log.copy(
        eventTime = if (log.id == 0) now else log.eventTime,
        latitude = log.latitude ?: location?.latitude,
        longitude = log.longitude ?: location?.longitude,
        locationText = fields["locationText"].orEmpty().trim(),
        event = fields["event"].orEmpty().trim(),
        people = fields["people"].orEmpty().trim(),
        notes = fields["notes"].orEmpty().trim(),
        deviceName = fields["deviceName"].orEmpty().trim(),
        model = fields["model"].orEmpty().trim(),
        technicalParameters = fields["technicalParameters"].orEmpty().trim(),
        capacity = fields["capacity"].orEmpty().trim(),
        motorVoltage = fields["motorVoltage"].orEmpty().trim(),
        ratedPower = fields["ratedPower"].orEmpty().trim(),
        ratedCurrent = fields["ratedCurrent"].orEmpty().trim(),
        motorSpeed = fields["motorSpeed"].orEmpty().trim(),
        pressure = fields["pressure"].orEmpty().trim(),
        ratio = fields["ratio"].orEmpty().trim(),
        source = "Node"
    )
    // The write finishes on IO before reloadNow runs, so the reload sees the saved record.
    withContext(Dispatchers.IO) { writeNodeLog(edited) }
    reloadNow()
}
