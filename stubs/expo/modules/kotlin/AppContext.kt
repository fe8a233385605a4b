// Stand-in for Expo's module runtime: the context the host gives a module and its views.
package expo.modules.kotlin

import android.content.Context

class AppContext(
    val reactContext: Context?,
    private val eventListener: (name: String, body: Map<String, Any?>?) -> Unit
) {
    /** Hands an event of the module or of one of its views to the host's listener. */
    fun sendEvent(name: String, body: Map<String, Any?>?) = eventListener(name, body)
}
