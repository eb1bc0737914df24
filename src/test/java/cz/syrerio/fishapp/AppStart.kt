/*
 * Prepares the platform before MainActivity is built, since setup runs the whole start in one go,
 * then walks the visible view tree and the recorded map calls.
 */
package cz.syrerio.fishapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playservices.MapRenderer

/**
 * The start (mvn -q test -Dtest=AppStart), not a test: starts MainActivity as the app is started,
 * with location permitted and known, and prints the screen's text and what the map holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Must run before the activity is built, because the maps client caches the creator it
        // finds; it also empties the call log.
        MapRenderer.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.85; longitude = 14.42 }
        // The shadowed platform keeps this as its last known location, which the fused location
        // shadow answers with.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        println("Screen:")
        print(activity.window.decorView)
        println("Map:")
        // The regex must match the whole method name, so addPolygon, addMarker and moveCamera
        // print while the listener setters do not.
        for (call in MapRenderer.calls.filter { it.method.name.matches(Regex("add.*|moveCamera")) }) {
            // Options print as their points or position; a camera update is already the text
            // MapRenderer built from its factory call, so it goes to else.
            val shape = when (val options = call.args[0]) {
                is PolygonOptions -> options.points
                is PolylineOptions -> options.points
                is MarkerOptions -> options.position
                else -> options
            }
            println("  ${call.method.name} $shape")
        }
    }

    private fun print(view: View) {
        // INVISIBLE and GONE both fail this check, so a hidden subtree is skipped whole.
        if (view.visibility != View.VISIBLE) return
        // Empty TextViews are skipped; buttons are TextViews, so their labels print too.
        if (view is TextView && view.length() > 0) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
