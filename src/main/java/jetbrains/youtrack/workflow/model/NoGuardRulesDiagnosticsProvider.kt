/*
 * Lists every locally loaded stateless rule of type on-change that has no guard, one line per rule
 * formatted as "- " followed by the rule's plugin entry full name.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.metrics.diagnostics.ScriptDiagnosticsProvider
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import org.springframework.stereotype.Component

@LocalScoped
@Component
class NoGuardRulesDiagnosticsProvider : ScriptDiagnosticsProvider {
    override val name: String
        get() = "On-change workflow rules without guards"

    override val priority: Int
        get() = 300

    /**
     * Objects that are not StatelessRule and rules of other types are dropped; if no rule matches,
     * the result is an empty list.
     */
    override fun printDiagnostics(): List<String> = loadedPluggableObjectsLocal.scriptingObjects.values.map { it.pluggableObject }
            .filter { it is StatelessRule }
            .map { it as StatelessRule }
            .filter { it.shortTypeName == "on-change" }
            .filter { it.guard == null }
            .map { "- ${it.xdPluginEntry.fullName}" }
}
