/*
 * Drives MainActivity under Robolectric with the playservices shadows. Each test picks the
 * location permission and the location setting before the start, then checks the views, the calls
 * recorded on the map, the permission and settings requests, and the toasts.
 */
package cz.syrerio.fishapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import playservices.MapRenderer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private lateinit var activity: MainActivity

    /**
     * Installing before each test empties the call log and must precede the activity's map
     * creation.
     */
    @Before
    fun setUp() = MapRenderer.install()

    /**
     * Permission and location state are set before setup, so the first lifecycle pass sees them;
     * the controller is returned so a test can recreate.
     */
    private fun start(permitted: Boolean, locationOn: Boolean) = Robolectric.buildActivity(MainActivity::class.java).also {
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*locationPermissions)
        setLocationOn(locationOn)
        activity = it.setup().get()
    }

    private fun setLocationOn(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(on)
    }

    private fun view(id: Int): View = activity.findViewById(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun sheetState(): Int {
        // Advancing the looper by a second runs posted and delayed work before the sheet's state
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return BottomSheetBehavior.from(view(R.id.map_bottom_sheet)).state
    }

    private fun assertMapShown() {
        assertEquals(View.GONE, view(R.id.map_progress).visibility)
        assertEquals(View.VISIBLE, view(R.id.map_content).visibility)
    }

    /**
     * Throws NoSuchElementException when no such call was recorded, so calling it alone asserts
     * that the call happened, as for addPolygon and addPolyline.
     */
    private fun call(name: String) = MapRenderer.calls.first { it.method.name == name }

    @Test
    fun startAndRecreationShowTheMapSectionUnderItsHeader() {
        // After recreation BaseActivity keeps the fragment the system restored, so these checks
        // hold for the rebuilt one.
        activity = start(true, true).recreate().get()
        assertEquals("fishing_areas", activity.supportFragmentManager.fragments[0].arguments!!.getString("code"))
        val header = view(R.id.header) as TextView
        assertEquals("Fishing areas", text(R.id.header))
        // The Long literal needs toInt() because 0xFF1565C0 exceeds Int.MAX_VALUE.
        assertEquals(0xFF1565C0.toInt(), (header.background as ColorDrawable).color)
        assertEquals(0xFFFFFFFF.toInt(), header.currentTextColor)
    }

    @Test
    fun mapScreenAsksForLocationAndTheSheetToggles() {
        start(false, true)
        // Without permissions, both are requested together under code 1.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(locationPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The sheet starts hidden; one click expands it, the next collapses it.
        assertEquals(STATE_HIDDEN, sheetState())
        view(R.id.map_bottom_sheet).performClick()
        assertEquals(STATE_EXPANDED, sheetState())
        view(R.id.map_bottom_sheet).performClick()
        assertEquals(STATE_COLLAPSED, sheetState())
    }

    @Test
    fun readyMapHoldsTheKmlAndFitsItsPoints() {
        start(true, true)
        assertMapShown()
        val points = LatLngBounds(LatLng(49.80, 14.38), LatLng(50.02, 14.45))
        // A camera update is the factory method's name followed by its arguments, so bounds and
        // padding 100 compare as text.
        assertEquals("newLatLngBounds[$points, 100]", call("moveCamera").args[0])
        call("addPolygon")
        call("addPolyline")
    }

    @Test
    fun mapWithoutPointsShows() {
        val controller = start(true, true)
        // The arguments bundle is saved with the fragment, so the recreated fragment reads the
        // changed code.
        activity.supportFragmentManager.fragments[0].requireArguments().putString("code", "lines")
        activity = controller.recreate().get()
        assertMapShown()
    }

    @Test
    fun tappedFeatureShowsItsDetails() {
        start(true, true)
        // Calls the polygon-click listener with the polygon that addPolygon returned, as a tap
        // would.
        MapRenderer.fire("setOnPolygonClickListener", call("addPolygon").result)
        assertEquals(STATE_COLLAPSED, sheetState())
        assertEquals("Slapy reservoir", text(R.id.feature_name))
        assertEquals("Fishing area 411 021\nCarp and pike.", text(R.id.feature_description))
        MapRenderer.fire("setOnMarkerClickListener", call("addMarker").result)
        // A marker tap and a map tap both hide the sheet.
        assertEquals(STATE_HIDDEN, sheetState())
        MapRenderer.fire("setOnPolylineClickListener", call("addPolyline").result)
        assertEquals(STATE_COLLAPSED, sheetState())
        assertEquals("Vltava 5", text(R.id.feature_name))
        MapRenderer.fire("setOnMapClickListener", LatLng(49.9, 14.4))
        assertEquals(STATE_HIDDEN, sheetState())
    }

    @Test
    fun permissionAnswerChecksSettingsOrWarns() {
        start(false, false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*locationPermissions)
        // Goes through BaseActivity to the fragment; with location off, the settings resolution
        // follows under code 12.
        activity.onRequestPermissionsResult(1, locationPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertEquals(12, shadowOf(activity).lastIntentSenderRequest.requestCode)
        assertNull(ShadowToast.getLatestToast())

        // A denied answer warns with the permission toast.
        activity.onRequestPermissionsResult(1, locationPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.location_permission_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationSettingsAnswerShowsTheMapOrWarns() {
        start(true, false)
        assertEquals(12, shadowOf(activity).lastIntentSenderRequest.requestCode)

        // Clearing the log lets call() find only what follows the settings answer.
        MapRenderer.calls.clear()
        setLocationOn(true)
        // Location is on now, so RESULT_OK shows the map with the my-location layer.
        shadowOf(activity).callOnActivityResult(12, Activity.RESULT_OK, null)
        assertMapShown()
        assertEquals(true, call("setMyLocationEnabled").args[0])
        assertNull(ShadowToast.getLatestToast())

        // A cancelled settings answer warns that location is off.
        shadowOf(activity).callOnActivityResult(12, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.location_off), ShadowToast.getTextOfLatestToast())
    }
}
