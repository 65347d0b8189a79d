/*
 * Lets code reach an activity through a context that falls back to the application one.
 */
package expo.modules.usbcamera

import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference

/**
 * Wraps the application context and holds the activity only weakly, so the shared camera client
 * built on it keeps no activity alive. [getBaseContext] answers that activity while it is held.
 */
class SafeContextWrapper(activity: Context) : ContextWrapper(activity.applicationContext) {
    private val activityRef = WeakReference(activity)

    override fun getBaseContext(): Context = activityRef.get() ?: super.getBaseContext()

    /**
     * After release, every getBaseContext call answers the application context, even while the
     * activity is still alive elsewhere.
     */
    fun release() {
        activityRef.clear()
    }
}
