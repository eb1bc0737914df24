/*
 * Tests the location manager against Robolectric's shadowed platform location service, which the
 * playservices shadows answer from. Each listener callback is logged as a string, and assertEvents
 * runs the main looper before comparing the whole log, so answers posted there are counted.
 */
package cz.syrerio.app.utils

import android.app.Activity
import android.content.Context
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {

    private val events = mutableListOf<String>()
    private lateinit var platform: android.location.LocationManager
    private lateinit var manager: LocationManager

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        platform = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        manager = LocationManager(activity, 12).setOnLocationListener(object : LocationManager.OnLocationListener {
            override fun onLocationFound(location: Location) { events += "found ${location.latitude}" }
            override fun onLocationEnabled() { events += "enabled" }
            override fun onLocationSearch(searching: Boolean) { events += "search $searching" }
            override fun onLocationFailed() { events += "failed" }
        })
    }

    private fun givePlatformLocation() {
        val location = Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 49.85; longitude = 14.42 }
        // Gives GPS a last known location, which ShadowFusedLocationProviderClient returns for
        // both the last and the current location.
        shadowOf(platform).simulateLocation(location)
    }

    private fun assertEvents(vararg expected: String) {
        ShadowLooper.idleMainLooper()
        assertEquals(expected.toList(), events)
    }

    @Test
    fun getLocationFindsTheLastAndTheCurrentLocation() {
        givePlatformLocation()
        manager.getLocation()
        // Two found events are expected: the last location is a finished task, while the current
        // location arrives only when the looper runs its posted answer.
        assertEvents("search true", "search false", "found 49.85", "search false", "found 49.85")
    }

    @Test
    fun getLocationFailsWithNoLocationKnown() {
        manager.getLocation()
        // With nothing simulated, the last known location is null, so the log ends with failed and
        // no found.
        assertEvents("search true", "search false", "failed")
    }

    @Test
    fun stopSearchingCancelsTheCurrentLocation() {
        givePlatformLocation()
        manager.stopSearching()
        manager.getLocation()
        // Only one found is expected: the current-location answer is tied to a cancellation token,
        // and a cancelled task ignores the later trySetResult.
        assertEvents("search true", "search false", "found 49.85")
    }

    @Test
    fun enabledLocationSettingsGetTheLocation() {
        givePlatformLocation()
        manager.checkLocationSettings()
        // The settings check succeeds at once while a provider is enabled, so enabled comes first
        // and the plain getLocation events follow.
        assertEvents("enabled", "search true", "search false", "found 49.85", "search false", "found 49.85")
    }
}
