/*
 * Registers a Spring provider that ties the stateless action rule model class to a wrapper
 * presenting each plugin entry as an ActionPluggableObject.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import jetbrains.youtrack.workflow.model.StatelessActionRule

import kotlin.reflect.KClass

import org.springframework.stereotype.Component

@Component
class ActionPluggableObjectTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<StatelessActionRule> = StatelessActionRule::class

    override fun doWrap(pluginEntry: XdPluginEntry): PluggableObject {
        // The entry's raw entity is wrapped, not the entry itself, which matches the XdPluginEntry
        // entity delegate that ActionPluggableObject declares.
        return XodusDatabase.wrap(ActionPluggableObject::class.java, pluginEntry.entity)
    }
}
