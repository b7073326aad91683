/*
 * Exposes a script's full name as an always accessible REST entity whose pkg, name and converted
 * fields read from the wrapped value.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.app.ScriptFullName

class RuleFullName(private val scriptFullName: ScriptFullName) : DelegateProvider<RuleFullName>() {
    /**
     * Uses the bare name, without pkg.
     */
    override fun getId(): String = scriptFullName.name
    override fun isAccessible(): Boolean = true

    val pkg by readOnlyDelegate { scriptFullName.pkg }
    val name by readOnlyDelegate { scriptFullName.name }
    val converted by readOnlyDelegate { scriptFullName.converted }
}
