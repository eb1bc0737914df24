/*
 * Checks that device settings allow a low-power location request and, if they do, reports the
 * device position to one registered listener. A settings success calls onLocationEnabled and then
 * getLocation, which sends the cached last location if one exists and also asks for a fresh one,
 * so onLocationFound can fire twice. Set the listener before checking, or callbacks are dropped.
 * One cancellation token is shared by every getCurrentLocation call.
 */
package cz.syrerio.app.utils

import android.app.Activity
import android.content.IntentSender
import android.location.Location
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.CancellationTokenSource

class LocationManager(
    private val activity: Activity,
    private val requestCode: Int
) {
    private var fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)
    private var onLocationListener: OnLocationListener? = null
    private var locationRequest: LocationRequest = createLocationRequest()
    private val cancellationTokenSource = CancellationTokenSource()

    fun checkLocationSettings() {

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            .setAlwaysShow(true)
        val task =
            LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())

        task.addOnSuccessListener { locationSettingsResponse ->
            onLocationListener?.onLocationEnabled()
            getLocation()
        }

        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    // The user's choice comes back to the activity under requestCode, not to this
                    // class.
                    e.startResolutionForResult(activity, requestCode)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    fun stopSearching() {
        // The token is never recreated, so it stays cancelled for later getLocation calls too.
        cancellationTokenSource.cancel()
    }

    fun getLocation() {
        onLocationListener?.onLocationSearch(true)
        // The cached location may be null or old; a non-null one is reported at once while the
        // fresh request runs.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                onLocationListener?.onLocationSearch(false)
                onLocationListener?.onLocationFound(location)
            }
        }

        val locationResult = fusedLocationClient.getCurrentLocation(
            LocationRequest.PRIORITY_LOW_POWER,
            cancellationTokenSource.token
        )

        locationResult.addOnSuccessListener { location ->
            if (location != null) {
                onLocationListener?.onLocationSearch(false)
                onLocationListener?.onLocationFound(location)
            } else {
                onLocationListener?.onLocationSearch(false)
                onLocationListener?.onLocationFailed()
            }
        }.addOnFailureListener {
            onLocationListener?.onLocationSearch(false)
            onLocationListener?.onLocationFailed()
        }
    }

    /**
     * Nastavení Location listeneru do třídy a získání zpět instance třídy
     */
    fun setOnLocationListener(listener: OnLocationListener): LocationManager {
        this.onLocationListener = listener
        // Returning this allows chaining, e.g. LocationManager(activity,
        // code).setOnLocationListener(l).checkLocationSettings().
        return this
    }

    /**
     * Nastaveni parametru location requestu
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest.create().apply {
            // The settings check tests against this priority, so a stricter priority makes that
            // check demand more.
            priority = LocationRequest.PRIORITY_LOW_POWER
        }
    }

    /**
     * Listener pro výsledek hledání polohy zařízení
     */
    interface OnLocationListener {
        fun onLocationFound(location: Location)
        fun onLocationEnabled()
        /**
         * Receives true when getLocation starts and false once a location or failure arrives.
         */
        fun onLocationSearch(searching: Boolean)
        fun onLocationFailed()
    }
}
