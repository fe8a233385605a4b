// Stand-in for Expo's module runtime: the ModuleDefinition { … } builder and what it records for
// the host (ModuleHost).
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
    var name = ""
        private set
    val onCreate = mutableListOf<() -> Unit>()
    val onDestroy = mutableListOf<() -> Unit>()
    val asyncFunctions = mutableMapOf<String, (args: List<Any?>, promise: Promise) -> Unit>()
    val views = mutableMapOf<KClass<out View>, ViewDefinition<*>>()

    fun Name(name: String) {
        this.name = name
    }

    /** Declares what JavaScript may listen to; the host hands every event on, declared or not. */
    @Suppress("UNUSED_PARAMETER")
    fun Events(vararg names: String) = Unit

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as A, promise) }
    }

    fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as A, args[1] as B, promise) }
    }

    fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
        views[viewClass] = ViewDefinition<T>().apply(body)
    }
}

class ViewDefinition<T : View> {
    val props = mutableMapOf<String, (view: View, value: Any?) -> Unit>()

    /** Declares what JavaScript may listen to; the host hands every event on, declared or not. */
    @Suppress("UNUSED_PARAMETER")
    fun Events(vararg names: String) = Unit

    fun <V> Prop(name: String, body: (T, V) -> Unit) {
        props[name] = { view, value -> body(view as T, value as V) }
    }
}
