// Stand-in for the Expo runtime's module API, with just what UsbCameraModule calls. It keeps what a
// module defines, so that the host can make the view, call its functions by name and destroy it.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.views.h
import kotlin.reflect.KClass
import p7.c_2
import p7.t

abstract class Module {
    abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)

class ModuleDefinitionData {
    var name = ""
    var view: ViewDefinition<*>? = null

    fun Name(name: String) {
        this.name = name
    }

    fun <T : h> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
        view = ViewDefinition(type).apply(body)
    }
}

@Suppress("UNCHECKED_CAST")
class ViewDefinition<T : h>(private val type: KClass<T>) {
    val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (T, List<Any?>, t?) -> Any?>()
    private var onViewDestroys: (T) -> Unit = {}

    fun Events(vararg names: String) {
        events += names
    }

    fun <A> AsyncFunction(name: String, body: (T, A, t) -> Unit) {
        functions[name] = { view, args, promise -> body(view, args[0] as A, promise!!) }
    }

    fun Function(name: String, body: (T) -> Any?) {
        functions[name] = { view, _, _ -> body(view) }
    }

    fun OnViewDestroys(body: (T) -> Unit) {
        onViewDestroys = body
    }

    fun createView(context: Context, appContext: c_2): T =
        type.java.getConstructor(Context::class.java, c_2::class.java).newInstance(context, appContext)

    fun call(view: h, name: String, args: List<Any?>, promise: t?) = functions.getValue(name)(view as T, args, promise)

    fun destroy(view: h) = onViewDestroys(view as T)
}
