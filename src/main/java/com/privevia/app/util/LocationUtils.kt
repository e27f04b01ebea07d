/*
 * Turns a latitude/longitude pair into display text: a reverse-geocoded address and a short
 * current-weather string, chosen by provider names and keys read from SharedPreferences.
 * buildWeatherUrl and fetchWeatherText serve the configured weather provider, geocodeLocation the
 * configured address provider, and the private helpers each query one fixed service for use as
 * fallbacks. resolveLocationAndWeather runs the configured lookup first, then walks the fallbacks
 * in a set order until one gives non-blank text, and joins the two results. getLastKnownLocation
 * and getCurrentLocation supply coordinates, checking location permission before using
 * LocationManager. Network, parsing and location failures become empty strings or null rather than
 * exceptions.
 */
package com.privevia.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the request URL for the provider stored under "weather_api"; a missing or unknown value
 * falls to the open_meteo form. For "custom" the stored template has {lat} and {lng} replaced, so
 * a template "x?a={lat}&b={lng}" with lat 31.2 and lng 121.5 yields "x?a=31.2&b=121.5", and an
 * empty template yields "".
 */
fun buildWeatherUrl(prefs: SharedPreferences, lat: Double, lng: Double): String {
    val provider = prefs.getString("weather_api", "open_meteo") ?: "open_meteo"
    val key = prefs.getString("weather_api_key", "") ?: ""
    // Coordinate order differs per provider: the qweather and amap_weather forms put longitude
    // first, the others latitude first. The amap_weather URL is a reverse-geocode request, whose
    // adcode fetchWeatherText then uses for a second call.
    return when (provider) {
        "qweather" -> "https://devapi.qweather.com/v7/weather/now?location=$lng,$lat&key=$key&lang=zh"
        "amap_weather" -> "https://restapi.amap.com/v3/geocode/regeo?location=$lng,$lat&key=$key&extensions=all&radius=1000"
        "wttr" -> "https://wttr.in/$lat,$lng?format=%C+%t&lang=zh"
        "custom" -> (prefs.getString("weather_api_custom", "") ?: "")
            .replace("{lat}", "$lat").replace("{lng}", "$lng")
        else -> "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lng&current_weather=true&timezone=auto"
    }
}

/**
 * Returns "" on every failure, so callers can treat blank text as a signal to try another source.
 */
suspend fun fetchWeatherText(context: Context, prefs: SharedPreferences, lat: Double, lng: Double): String {
    val provider = prefs.getString("weather_api", "open_meteo") ?: "open_meteo"
    val key = prefs.getString("weather_api_key", "") ?: ""

    // 没有 Key 或没填自定义地址时，静默跳过
    if ((provider == "qweather" || provider == "amap_weather") && key.isBlank()) return ""
    if (provider == "custom" && (prefs.getString("weather_api_custom", "") ?: "").isBlank()) return ""

    val url = buildWeatherUrl(prefs, lat, lng)
    val raw = try {
        // The download runs on the IO dispatcher; a network or URL error returns "" from the whole
        // function at once through the return inside the catch.
        withContext(Dispatchers.IO) { URL(url).readText() }
    } catch (e: Exception) { return "" }

    // Parsing errors, missing required JSON fields and a failed second amap request all land in
    // the outer catch and yield "".
    return try {
        when (provider) {
            "open_meteo" -> {
                val w = org.json.JSONObject(raw).getJSONObject("current_weather")
                val temp = w.getDouble("temperature")
                val code = w.getInt("weathercode")
                // Codes not listed here fall to the generic label. The result is label, space,
                // then the Double as printed, e.g. code 0 with temperature 21.5 gives the code-0
                // label followed by " 21.5℃".
                val desc = when (code) {
                    0 -> "晴"
                    1 -> "大部晴朗"
                    2 -> "局部多云"
                    3 -> "阴"
                    45, 48 -> "雾"
                    51, 53, 55 -> "毛毛雨"
                    61, 63, 65 -> "雨"
                    71, 73, 75 -> "雪"
                    80, 81, 82 -> "阵雨"
                    95, 96, 99 -> "雷雨"
                    else -> "天气"
                }
                "$desc ${temp}℃"
            }
            "qweather" -> {
                // Only a missing "now" object throws; optString turns a missing text or temp into
                // the default label or an empty temperature.
                val now = org.json.JSONObject(raw).getJSONObject("now")
                "${now.optString("text", "天气")} ${now.optString("temp", "")}℃"
            }
            "amap_weather" -> {
                val addr = org.json.JSONObject(raw).getJSONObject("regeocode")
                    .getJSONObject("addressComponent")
                // A blank city falls back to the province name.
                val city = addr.optString("city").ifBlank { addr.optString("province") }
                // 高德实况天气需城市 adcode，再查一次
                val adcode = addr.optString("adcode")
                // Without an adcode this branch returns the place name instead of weather text.
                if (adcode.isBlank()) city
                else {
                    val liveUrl = "https://restapi.amap.com/v3/weather/weatherInfo?city=$adcode&key=$key&extensions=base"
                    val liveRaw = withContext(Dispatchers.IO) { URL(liveUrl).readText() }
                    // Only the first "lives" entry is read; an empty array gives null from
                    // optJSONObject, and the city name is returned instead.
                    val live = org.json.JSONObject(liveRaw).getJSONArray("lives").optJSONObject(0)
                    if (live != null) "${live.optString("weather")} ${live.optString("temperature")}℃" else city
                }
            }
            else -> raw.trim() // wttr / 自定义：去掉首尾空白后返回
        }
    } catch (e: Exception) { "" }
}

/**
 * Reverse-geocodes with the provider stored under "geo_api", using the platform Geocoder for
 * missing or unknown values. Key-based providers return "" at once when the key is blank, and
 * every branch maps exceptions to "".
 */
suspend fun geocodeLocation(
    context: Context, prefs: SharedPreferences, lat: Double, lng: Double
): String {
    val provider = prefs.getString("geo_api", "android") ?: "android"
    val key = prefs.getString("geo_api_key", "") ?: ""
    return when (provider) {
        "amap" -> {
            if (key.isBlank()) return ""
            try {
                // The amap form takes longitude before latitude; the tencent and nominatim forms
                // take latitude first.
                val url = "https://restapi.amap.com/v3/geocode/regeo?location=$lng,$lat&key=$key&extensions=base&radius=1000"
                val raw = withContext(Dispatchers.IO) { URL(url).readText() }
                org.json.JSONObject(raw).getJSONObject("regeocode")
                    .optString("formatted_address", "")
            } catch (e: Exception) { "" }
        }
        "tencent" -> {
            if (key.isBlank()) return ""
            try {
                val url = "https://apis.map.qq.com/ws/geocoder/v1/?location=$lat,$lng&key=$key&get_poi=0"
                val raw = withContext(Dispatchers.IO) { URL(url).readText() }
                org.json.JSONObject(raw).getJSONObject("result").optString("address", "")
            } catch (e: Exception) { "" }
        }
        "nominatim" -> {
            try {
                val url = "https://nominatim.openstreetmap.org/reverse?lat=$lat&lon=$lng&format=json&accept-language=zh"
                val raw = withContext(Dispatchers.IO) { URL(url).readText() }
                org.json.JSONObject(raw).optString("display_name", "")
            } catch (e: Exception) { "" }
        }
        "custom" -> {
            val tpl = (prefs.getString("geo_api_custom", "") ?: "")
            if (tpl.isBlank()) return ""
            // The custom response body is returned trimmed, with no JSON parsing.
            val url = tpl.replace("{lat}", "$lat").replace("{lng}", "$lng")
            try { withContext(Dispatchers.IO) { URL(url).readText() }.trim() } catch (e: Exception) { "" }
        }
        else -> {
            // Android 地理编码
            try {
                // Asks for at most one result and keeps its first address line; a null or empty
                // list gives "". The blocking Geocoder call is moved to the IO dispatcher.
                @Suppress("DEPRECATION")
                val addrs = withContext(Dispatchers.IO) {
                    Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
                }
                addrs?.firstOrNull()?.getAddressLine(0) ?: ""
            } catch (e: Exception) { "" }
        }
    }
}

/**
 * Each fallback helper below wraps one fixed service in runCatching, so any exception becomes "".
 * Helpers taking a key return "" before any request when it is blank.
 */
private suspend fun amapReverse(lat: Double, lng: Double, key: String): String = runCatching {
    if (key.isBlank()) return ""
    val raw = withContext(Dispatchers.IO) {
        URL("https://restapi.amap.com/v3/geocode/regeo?location=$lng,$lat&key=$key&extensions=base&radius=1000").readText()
    }
    org.json.JSONObject(raw).getJSONObject("regeocode").optString("formatted_address", "")
}.getOrDefault("")

private suspend fun tencentReverse(lat: Double, lng: Double, key: String): String = runCatching {
    if (key.isBlank()) return ""
    val raw = withContext(Dispatchers.IO) {
        URL("https://apis.map.qq.com/ws/geocoder/v1/?location=$lat,$lng&key=$key&get_poi=0").readText()
    }
    org.json.JSONObject(raw).getJSONObject("result").optString("address", "")
}.getOrDefault("")

/**
 * Same lookup as the default branch of geocodeLocation, usable as a fallback whatever provider is
 * stored.
 */
private suspend fun systemGeocode(context: Context, lat: Double, lng: Double): String = runCatching {
    @Suppress("DEPRECATION")
    val addrs = withContext(Dispatchers.IO) {
        Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
    }
    addrs?.firstOrNull()?.getAddressLine(0) ?: ""
}.getOrDefault("")

/**
 * Needs no key, so it can still answer when every key-based lookup has returned "".
 */
private suspend fun nominatimReverse(lat: Double, lng: Double): String = runCatching {
    val raw = withContext(Dispatchers.IO) {
        URL("https://nominatim.openstreetmap.org/reverse?lat=$lat&lon=$lng&format=json&accept-language=zh").readText()
    }
    org.json.JSONObject(raw).optString("display_name", "")
}.getOrDefault("")

private suspend fun qweatherNow(lat: Double, lng: Double, key: String): String = runCatching {
    if (key.isBlank()) return ""
    val raw = withContext(Dispatchers.IO) {
        URL("https://devapi.qweather.com/v7/weather/now?location=$lng,$lat&key=$key&lang=zh").readText()
    }
    val now = org.json.JSONObject(raw).getJSONObject("now")
    "${now.optString("text", "天气")} ${now.optString("temp", "")}℃"
}.getOrDefault("")

/**
 * Makes two requests, reverse-geocode for the adcode and then live weather by adcode; like the
 * amap_weather branch above, it can return a city name instead of weather.
 */
private suspend fun amapWeatherNow(lat: Double, lng: Double, key: String): String = runCatching {
    if (key.isBlank()) return ""
    val raw = withContext(Dispatchers.IO) {
        URL("https://restapi.amap.com/v3/geocode/regeo?location=$lng,$lat&key=$key&extensions=base&radius=1000").readText()
    }
    val addr = org.json.JSONObject(raw).getJSONObject("regeocode").getJSONObject("addressComponent")
    val city = addr.optString("city").ifBlank { addr.optString("province") }
    val adcode = addr.optString("adcode")
    if (adcode.isBlank()) city else {
        val liveRaw = withContext(Dispatchers.IO) {
            URL("https://restapi.amap.com/v3/weather/weatherInfo?city=$adcode&key=$key&extensions=base").readText()
        }
        val live = org.json.JSONObject(liveRaw).getJSONArray("lives").optJSONObject(0)
        if (live != null) "${live.optString("weather")} ${live.optString("temperature")}℃" else city
    }
}.getOrDefault("")

/**
 * Uses the same parsing and code table as the open_meteo branch of fetchWeatherText; an edit to
 * one table leaves the other unchanged.
 */
private suspend fun openMeteoNow(lat: Double, lng: Double): String = runCatching {
    val raw = withContext(Dispatchers.IO) {
        URL("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lng&current_weather=true&timezone=auto").readText()
    }
    val w = org.json.JSONObject(raw).getJSONObject("current_weather")
    val temp = w.getDouble("temperature")
    val code = w.getInt("weathercode")
    val desc = when (code) {
        0 -> "晴"
        1 -> "大部晴朗"
        2 -> "局部多云"
        3 -> "阴"
        45, 48 -> "雾"
        51, 53, 55 -> "毛毛雨"
        61, 63, 65 -> "雨"
        71, 73, 75 -> "雪"
        80, 81, 82 -> "阵雨"
        95, 96, 99 -> "雷雨"
        else -> "天气"
    }
    "$desc ${temp}℃"
}.getOrDefault("")

/**
 * Returns the response body as plain trimmed text.
 */
private suspend fun wttrNow(lat: Double, lng: Double): String = runCatching {
    withContext(Dispatchers.IO) { URL("https://wttr.in/$lat,$lng?format=%C+%t&lang=zh").readText() }.trim()
}.getOrDefault("")

/**
 * 取当前位置的地址与天气文本。
 * 所有特性失败都静默降级, 不抛错。
 * 地图与天气均返回时用换行分隔作分行显示, 任一缺失则只留可用的那个。
 */
suspend fun resolveLocationAndWeather(
    context: Context,
    prefs: SharedPreferences,
    lat: Double,
    lng: Double
): String {
    // Fallbacks run only when the configured provider gives blank text, in the order amap,
    // tencent, system Geocoder, nominatim, each tried only while the result is still blank. Both
    // amap and tencent receive the "geo_api_key" value; with a blank key they return "" without a
    // request.
    var loc = geocodeLocation(context, prefs, lat, lng)
    if (loc.isBlank()) {
        val key = prefs.getString("geo_api_key", "") ?: ""
        loc = amapReverse(lat, lng, key)
        if (loc.isBlank()) loc = tencentReverse(lat, lng, key)
        if (loc.isBlank()) loc = systemGeocode(context, lat, lng)
        if (loc.isBlank()) loc = nominatimReverse(lat, lng)
    }
    // Weather follows the same pattern in the order qweather, amap weather, open-meteo, wttr, with
    // both key-based helpers given the "weather_api_key" value.
    var wtxt = fetchWeatherText(context, prefs, lat, lng)
    if (wtxt.isBlank()) {
        val key = prefs.getString("weather_api_key", "") ?: ""
        wtxt = qweatherNow(lat, lng, key)
        if (wtxt.isBlank()) wtxt = amapWeatherNow(lat, lng, key)
        if (wtxt.isBlank()) wtxt = openMeteoNow(lat, lng)
        if (wtxt.isBlank()) wtxt = wttrNow(lat, lng)
    }
    // Example: loc "A" with blank weather gives "A"; loc "A" with weather "B" gives "A\nB".
    return when {
        loc.isBlank() && wtxt.isBlank() -> ""
        loc.isBlank() -> wtxt
        wtxt.isBlank() -> loc
        else -> "$loc\n$wtxt"
    }
}

/**
 * Either fine or coarse permission is enough; without both it returns null before touching
 * LocationManager, and any later error also gives null.
 */
fun getLastKnownLocation(context: Context): Location? {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) return null
    return try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lastKnownLocation(manager)
    } catch (e: Throwable) { null }
}

/**
 * Collects the cached fix of each enabled provider, skips providers with none, and returns the one
 * with the largest time; an empty list gives null. The lint suppression depends on callers
 * checking permission first.
 */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(manager: LocationManager): Location? = try {
    manager.getProviders(true)
        .mapNotNull { manager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
} catch (e: Throwable) { null }

@SuppressLint("MissingPermission")
suspend fun getCurrentLocation(context: Context, timeoutMs: Long = 5_000L): Location? = withContext(Dispatchers.IO) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) return@withContext null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val now = System.currentTimeMillis()
    val cached = lastKnownLocation(manager)
    // A cached fix younger than 300,000 ms is returned without a request: one 4 minutes old is
    // reused, one 6 minutes old leads to a fresh request.
    if (cached != null && now - cached.time < 5 * 60_000L) return@withContext cached
    // Only GPS and network providers are asked, and only when enabled; an isProviderEnabled
    // failure counts as disabled.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { provider ->
            runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }
    if (providers.isEmpty()) return@withContext lastKnownLocation(manager)

    // Listener callbacks arrive on the dedicated HandlerThread's looper, so this thread can block
    // on the latch while the AtomicReference carries the fix across threads.
    val result = AtomicReference<Location?>()
    val latch = CountDownLatch(1)
    val thread = HandlerThread("privevia-location").also { it.start() }
    val listener = object : LocationListener {
        // The first fix from any provider releases the latch; a later fix may overwrite result
        // before it is read.
        override fun onLocationChanged(location: Location) {
            result.set(location)
            latch.countDown()
        }
    }
    try {
        // Each provider gets a one-shot request; a failed request is ignored, so if all fail the
        // await runs to its timeout.
        providers.forEach { provider ->
            runCatching { manager.requestSingleUpdate(provider, listener, thread.looper) }
        }
        // The await's boolean result is ignored; with no fix set, the newest cached location is
        // used, which may be null.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        result.get() ?: lastKnownLocation(manager)
    } finally {
        // Runs on every exit path, including timeout and exceptions, so the listener is
        // unregistered and the thread stopped before the call returns.
        runCatching { manager.removeUpdates(listener) }
        thread.quitSafely()
    }
}
