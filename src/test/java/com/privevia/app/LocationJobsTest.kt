/*
 * Robolectric tests for the API settings screen and for location lookups, run against an
 * HttpServer on 127.0.0.1. The server derives each reply from the lat and lng in the query, so
 * each expected location text can be computed by hand. giveFix grants the location permission and
 * plants a GPS last-known location. useLocalServices points the geocoding and weather templates at
 * the server. The tests cover settings that persist across restarts, the log editor's location
 * button, the permission request, and photo location resolution.
 */
package com.privevia.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.ui.ApiSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class LocationJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Geocoding and weather on 127.0.0.1, computed from the coordinates asked for. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler serves every path; the path only chooses between the geocoding reply and the
        // weather reply.
        createContext("/") { exchange ->
            val query = exchange.requestURI.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=').toDouble() }
            val lat = query.getValue("lat")
            val lng = query.getValue("lng")
            // For lat 31.25 and lng 121.5, /geo answers "Addr 31.25,121.5" and any other path
            // answers "Sunny 152.75", which is the sum of the two.
            val body = (if (exchange.requestURI.path == "/geo") "Addr $lat,$lng" else "Sunny ${lat + lng}").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The server starts when the test instance is built; port 0 lets the system choose a free
        // port, which base reads back.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val dao get() = AppDatabase.get(appContext).dao()

    @Before fun reset() = resetAppState()

    @After fun close() {
        // Stops at once, with no delay for exchanges still in progress.
        server.stop(0)
        resetAppState()
    }

    /**
     * The two URL templates carry {lat} and {lng} placeholders, which the server above expects as
     * query parameters.
     */
    private fun useLocalServices(activity: MainActivity) = activity.saveApiSettings(
        ApiSettings("custom", "custom", "$base/weather?lat={lat}&lng={lng}", "$base/geo?lat={lat}&lng={lng}"),
    )

    private fun giveFix(latitude: Double, longitude: Double) {
        // Grants fine location, enables the GPS provider and sets its last-known fix, stamped with
        // the current time.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = appContext.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    /**
     * Values are typed in during one launch and looked up by their text in a second launch, so
     * finding the fields shows they were reloaded.
     */
    @Test fun savedSettingsComeBackAfterRestart() {
        launchApp().use {
            rule.clickText("接口设置")
            rule.onAllNodesWithText("custom").onLast().performClick()
            rule.field("自定义地理编码地址").performTextInput("$base/geo?lat={lat}&lng={lng}")
            rule.field("天气 Key").performTextInput("weather-key")
            rule.clickText("保存")
        }
        launchApp().use {
            rule.clickText("接口设置")
            rule.field("$base/geo?lat={lat}&lng={lng}")
            rule.field("weather-key")
        }
        // The choice is also checked directly in the photo_log_prefs preferences under the key
        // geo_api.
        assertEquals("custom", appContext.getSharedPreferences("photo_log_prefs", 0).getString("geo_api", ""))
    }

    @Test fun logEditorFillsLocationFromTheServices() {
        giveFix(31.25, 121.5)
        launchApp().use { scenario ->
            scenario.onActivity(::useLocalServices)
            rule.clickText("编辑今日日志")
            rule.clickText("获取当前位置")
            // The lookup finishes asynchronously, so the test waits up to 10 seconds for the
            // address to appear before saving.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Addr 31.25,121.5", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.clickText("保存")
            rule.waitForText("Addr 31.25,121.5", substring = true)
            // The stored text is the geocoding reply, a newline, then the weather reply: 31.25 +
            // 121.5 gives "Sunny 152.75".
            assertEquals("Addr 31.25,121.5\nSunny 152.75", runBlocking { dao.getLogs() }.single().locationText)
        }
    }

    @Test fun locationTestWithoutPermissionAsksForIt() {
        launchApp().use { scenario ->
            rule.clickText("接口设置")
            rule.clickText("测试定位服务")
            rule.waitForText("未授予定位权限，已请求授权。")
            scenario.onActivity {
                // Without giveFix no permission is granted, so the activity must have requested
                // exactly ACCESS_FINE_LOCATION.
                assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
            }
        }
    }

    @Test fun resolvingAPhotoLocationStoresTheText() {
        runBlocking {
            val node = FieldLogRepository(dao).loadState().nodes.first()
            // The photo has coordinates but an empty locationText, which gives the resolve button
            // something to fill in.
            FieldLogRepository(dao).insertPhoto(PhotoRecordEntity(nodeId = node.id, filePath = "photos/x/p.jpg", fileName = "p.jpg",
                capturedAt = System.currentTimeMillis(), latitude = 10.5, longitude = 20.0, locationText = "", remark = ""))
        }
        launchApp().use { scenario ->
            scenario.onActivity(::useLocalServices)
            rule.clickText("解析位置")
            rule.waitForText("Addr 10.5,20.0", substring = true)
            // The weather part is 10.5 + 20.0 = 30.5, joined to the address by a newline.
            assertEquals("Addr 10.5,20.0\nSunny 30.5", runBlocking { dao.getPhotos() }.single().locationText)
        }
    }
}
