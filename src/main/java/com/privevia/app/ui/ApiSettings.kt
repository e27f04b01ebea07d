/*
 * Groups the chosen weather and geo services with custom URLs and optional API keys.
 */
package com.privevia.app.ui

data class ApiSettings(
    val weatherApi: String,
    val geoApi: String,
    val customWeatherUrl: String,
    val customGeoUrl: String,
    val weatherApiKey: String = "",
    val geoApiKey: String = ""
)
