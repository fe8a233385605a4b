// Stand-in for Expo's module runtime: plays the host that loads one module, runs its OnCreate,
// calls its AsyncFunctions by name, creates its registered views, sets their props and runs its
// OnDestroy when the module is unloaded.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.KClass

class ModuleHost<M : Module>(
    context: Context,
    val module: M,
    eventListener: (name: String, body: Map<String, Any?>?) -> Unit
) {
    val appContext = AppContext(context, eventListener)
    private val definition: ModuleDefinitionData

    init {
        module.appContext = appContext
        definition = module.definition()
        definition.onCreate.forEach { it() }
    }

    fun destroy() = definition.onDestroy.forEach { it() }

    fun call(name: String, vararg args: Any?, promise: Promise) {
        val function = definition.asyncFunctions[name]
            ?: throw IllegalArgumentException("${definition.name} has no AsyncFunction $name")
        function(args.toList(), promise)
    }

    fun <T : View> createView(viewClass: KClass<T>): T {
        require(viewClass in definition.views) { "${definition.name} registers no view ${viewClass.simpleName}" }
        val context = appContext.reactContext ?: throw IllegalStateException("no Android context")
        return viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(context, appContext)
    }

    fun setProp(view: View, name: String, value: Any?) {
        val viewDefinition = definition.views[view::class]
            ?: throw IllegalArgumentException("${definition.name} registers no view ${view::class.simpleName}")
        val setter = viewDefinition.props[name]
            ?: throw IllegalArgumentException("${view::class.simpleName} has no prop $name")
        setter(view, value)
    }
}
