/*
 * Spring component pairing StatelessOnScheduleRule with OnSchedulePluggableObject, built the same
 * way as the on-change provider.
 */
package jetbrains.charisma.workflow.gaprest

import kotlin.reflect.KClass

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import org.springframework.stereotype.Component

@Component
class OnSchedulePluggableObjectTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<StatelessOnScheduleRule> = StatelessOnScheduleRule::class
    /**
     * Wraps the plugin entry's entity as the on-schedule class, so the serialized alias is
     * "on-schedule" rather than the inherited "on-change".
     */
    override fun doWrap(pluginEntry: XdPluginEntry): PluggableObject {
        return XodusDatabase.wrap(OnSchedulePluggableObject::class.java, pluginEntry.entity)
    }
}
