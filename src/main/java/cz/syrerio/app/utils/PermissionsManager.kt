package cz.syrerio.app.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Answers arrive in the activity's onRequestPermissionsResult, which must pass them to
 * processPermissionsResult.
 */
class PermissionsManager(
    private val activity: Activity,
    private val permissions: List<String>,
    private val requestCode: Int
) {
    /**
     * Answers whether all the permissions are held, and asks for the missing ones under requestCode.
     */
    fun checkPermissions(): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        // False means a request was just sent, and its answer comes later through
        // processPermissionsResult.
        return missing.isEmpty()
    }

    /**
     * Answers whether the request under requestCode got all its permissions; an empty result is a
     * cancelled request.
     */
    fun processPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // A result under another requestCode belongs to another request and answers false.
        return requestCode == this.requestCode && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
