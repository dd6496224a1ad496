/*
 * Receives a location, possibly null, or notice that permission was denied.
 */
package info.obvobex.formslib.wizard.model

import android.location.Location

interface SimpleLocationListener {
    fun onLocationChanged(location: Location?)
    fun permissionNotGranted()
}
