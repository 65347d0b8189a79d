// Stand-in for the Expo runtime's view event dispatcher, under the name UsbCameraView imports.
package L7

import expo.modules.kotlin.views.h
import kotlin.properties.ReadOnlyProperty

class d(private val view: h, private val name: String) {
    fun b(payload: Map<String, Any?>) = view.appContext.listener(view, name, payload)

    companion object {
        fun b(view: h) = ReadOnlyProperty<Any?, d> { _, property -> d(view, property.name) }
    }
}
