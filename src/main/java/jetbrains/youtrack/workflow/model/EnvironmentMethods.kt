/*
 * Gives sandboxed scripts two static helpers that read the current EventContext from the scripting
 * context holder. One adds a localized message tied to the event target's entity, and the other
 * raises an assertion error when a check is not true.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.context.ContextProvider
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.getScriptingContextHolder
import jetbrains.youtrack.scripts.sandbox.ScriptsLocalizer

object EnvironmentMethods {

    @PluginSandbox
    @JvmStatic
    fun message(message: String?, vararg params: Any) {
        ContextProvider.context.addMessage(getLocalizedMessage(message, params.toList()), (getScriptingContextHolder().get() as EventContext).target.entity)
    }

    @PluginSandbox
    @JvmStatic
    fun checkCondition(check: Boolean?, errorMessage: String?, vararg params: Any){
        // Null counts as failure, not only false.
        if (check != true) {
            (getScriptingContextHolder().get() as EventContext).throwAssertException(
                getLocalizedMessage(errorMessage, params.toList())
            )
        }
    }

    @JvmStatic
    private fun getLocalizedMessage(message: String?, params: List<Any>): String? =
        message?.let { ScriptsLocalizer.getMessage(it, params) }

}
