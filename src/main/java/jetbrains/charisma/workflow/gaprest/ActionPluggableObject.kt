/*
 * Presents a plugin entry as an on-change pluggable object of the "action" type, reading its
 * entity through a delegate.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry

@SecondarySerializer
open class ActionPluggableObject : OnChangePluggableObject() {
    override val xdEntity by entityDelegate<XdPluginEntry>()
    override val typeAlias: String = "action"
}
