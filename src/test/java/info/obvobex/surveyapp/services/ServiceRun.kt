package info.obvobex.surveyapp.services

import android.app.IntentService
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Creates and starts the service that the app last asked Android to start, as Android would, and
 * waits until its worker thread has handled the intent and the main thread has run what it posted.
 */
fun <T : IntentService> runStartedService(context: Context, cls: Class<T>): T {
    val intent = shadowOf(context as android.app.Application).nextStartedService
    assertEquals(cls.name, intent.component!!.className)
    val service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    val looper = IntentService::class.java.getDeclaredField("mServiceLooper")
        .apply { isAccessible = true }.get(service) as Looper
    shadowOf(looper).idle()
    shadowOf(Looper.getMainLooper()).idle() // what the service posted to the main thread (running)
    return service
}
