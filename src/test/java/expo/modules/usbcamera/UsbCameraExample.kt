/*
 * Runs the module end to end for manual use. The photos system property is a comma-separated list
 * of save paths, with empty entries skipped. Each picture result, every event and the final
 * connection state are printed.
 */
package expo.modules.usbcamera

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's part: shows the module's view, takes a picture for each path in -Dphotos, then destroys the view. */
@RunWith(RobolectricTestRunner::class)
class UsbCameraExample {
    @Test
    fun run() {
        val (definition, view) = showModuleView { _, name, payload -> println("$name $payload") }
        for (path in System.getProperty("photos", "").split(",").filter { it.isNotEmpty() }) {
            println("takePicture $path: " + HostPromise().also { definition.call(view, "takePicture", listOf(path), it) }.await())
        }
        println("isCameraConnected: " + definition.call(view, "isCameraConnected", emptyList(), null))
        definition.destroy(view)
    }
}
