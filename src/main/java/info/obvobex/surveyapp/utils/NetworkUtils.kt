/*
 * Checks connectivity through the system ConnectivityManager. A missing service or no active
 * network counts as not connected.
 */
package info.obvobex.surveyapp.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * Whether the active network is connected.
     */
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected ?: false
    }
}
