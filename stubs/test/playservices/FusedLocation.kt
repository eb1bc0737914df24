/*
 * Stand-in for Google Play services' fused location service, which can't run here: Robolectric
 * shadows of its clients that answer from the platform's LocationManager (shadowed by Robolectric,
 * so a test or the start sets its providers and locations).
 */
package playservices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {

    @Implementation
    fun getLastLocation(): Task<Location?> = Tasks.forResult(lastKnownLocation())

    /** Answers on the main looper, unless the token is cancelled first. */
    @Implementation
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val source = TaskCompletionSource<Location?>(token)
        Handler(Looper.getMainLooper()).post { source.trySetResult(lastKnownLocation()) }
        return source.task
    }
}

@Implements(SettingsClient::class)
class ShadowSettingsClient {

    /** Succeeds when a provider is enabled, else fails with a resolution that opens the location settings. */
    @Implementation
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        // The request is ignored: any enabled provider passes.
        if (platform().getProviders(true).isNotEmpty()) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        val resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
    }
}

private fun platform() =
    RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

private fun lastKnownLocation() = platform().getProviders(true).firstNotNullOfOrNull { platform().getLastKnownLocation(it) }
