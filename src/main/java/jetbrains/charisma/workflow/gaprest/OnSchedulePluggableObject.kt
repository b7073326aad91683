/*
 * Subclass of the on-change object for scheduled rules. It redeclares the entity delegate and
 * reports the alias "on-schedule".
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry

@SecondarySerializer
open class OnSchedulePluggableObject : OnChangePluggableObject() {
    override val xdEntity: XdPluginEntry by this.entityDelegate()
    override val typeAlias = "on-schedule"
}
