/*
 * Pluggable-object view of a plugin entry for on-change rules, serialized with the alias
 * "on-change". It is open so the on-schedule variant can extend it.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.gaprest.PluggableObject

@SecondarySerializer
open class OnChangePluggableObject : PluggableObject() {
    override val xdEntity: XdPluginEntry by entityDelegate()

    override val typeAlias: String = "on-change"
}
