/*
 * Plays the host for tests: an activity implementing n, a promise that a test thread can block on,
 * and showModuleView, which builds the module's view as the host would. That helper reads the
 * first module class from expo-module.config.json and instantiates it reflectively. It wires in an
 * app context whose listener receives every event, sets the view as content and idles the main
 * looper, so attach-time setup finishes before it returns.
 */
package expo.modules.usbcamera

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.lifecycle.n
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ViewDefinition
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import p7.c_2
import p7.t

/** The host's activity, which the view asks to be its lifecycle owner. */
class HostActivity : Activity(), n

fun newActivity(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

/** The host's promise: [await] answers "file://…" when resolved, or the reject code. */
class HostPromise : t {
    private val done = CountDownLatch(1)
    private var answer: Any? = null

    override fun resolve(value: Any?) {
        answer = value
        done.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        answer = code
        done.countDown()
    }

    fun await(): Any? {
        // Waits at most ten seconds and returns null if nothing settled the promise by then.
        done.await(10, TimeUnit.SECONDS)
        return answer
    }
}

/** As the host does: loads the module that expo-module.config.json names, makes its view and shows it. */
fun showModuleView(listener: (View, String, Map<String, Any?>) -> Unit): Pair<ViewDefinition<*>, expo.modules.kotlin.views.h> {
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val definition = (Class.forName(modules.getString(0)).getConstructor().newInstance() as Module).definition().view!!
    val activity = newActivity()
    val view = definition.createView(activity, c_2(activity, listener))
    activity.setContentView(view, LayoutParams(1080, 1920))
    shadowOf(Looper.getMainLooper()).idle()
    return definition to view
}
