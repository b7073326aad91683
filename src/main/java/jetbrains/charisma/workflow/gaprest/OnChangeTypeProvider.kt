/*
 * Spring component that pairs the StatelessRule model class with OnChangePluggableObject.
 */
package jetbrains.charisma.workflow.gaprest

import kotlin.reflect.KClass

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import jetbrains.youtrack.workflow.model.StatelessRule

import org.springframework.stereotype.Component

@Component
class OnChangeTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<StatelessRule> = StatelessRule::class
    /**
     * Wraps the entry's stored entity rather than the XdPluginEntry itself, so the result reads
     * its data through XodusDatabase.
     */
    override fun doWrap(pluginEntry: XdPluginEntry): PluggableObject {
        return XodusDatabase.wrap(OnChangePluggableObject::class.java, pluginEntry.entity)
    }
}
