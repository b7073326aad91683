/*
 * Forwards a sandboxed require call for an entity field to the current scripting context, which is
 * cast to EventContext and so must be one.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.getScriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

object Assertion {

    @PluginSandbox
    @JvmStatic
    fun require(entity: PersistentEntityWrapper, fieldName: String, message: String?) {
        (getScriptingContextHolder().get() as EventContext).require(entity, fieldName, message)
    }

}
