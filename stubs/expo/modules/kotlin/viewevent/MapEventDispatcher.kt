// Stand-in for Expo's module runtime: a view's event, named after the property it is delegated to.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
    operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
        { body -> view.appContext.sendEvent(property.name, body) }
}
