/*
 * Registers a Spring component that names StateMachine as its pluggable model class and wraps a
 * plugin entry's stored entity as a StateMachinePluggableObject through XodusDatabase.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import jetbrains.youtrack.workflow.model.StateMachine
import org.springframework.stereotype.Component
import kotlin.reflect.KClass

@Component
class StateMachineTypeProvider : PluggableObjectsTypeProvider {
  override
  val pluggableObjectModelClass: KClass<StateMachine> = StateMachine::class

  override
  fun doWrap(pluginEntry: XdPluginEntry): StateMachinePluggableObject {
    return XodusDatabase.wrap(StateMachinePluggableObject::class.java, pluginEntry.entity)
  }
}
