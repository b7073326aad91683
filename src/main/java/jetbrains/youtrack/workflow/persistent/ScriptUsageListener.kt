/*
 * Turns script-usage entity changes into attach and detach calls on loadedRulesLocal for the
 * usage's script and project.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.persistence.XdScriptUsage
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class ScriptUsageListener : BaseWorkflowEntityListener<XdScriptUsage>(XdScriptUsage) {
    override fun added(added: XdScriptUsage) {
        loadedRulesLocal.scriptAttached(added.script, added.project)
    }

    override fun removed(removed: XdScriptUsage) {
        loadedRulesLocal.scriptDetached(removed.script, removed.project)
    }

    override fun updated(old: XdScriptUsage, current: XdScriptUsage) {
        when {
            // The enabled branches are tested first, so when enabled and parameters change
            // together only the attach or detach runs; a parameter change alone detaches and then
            // reattaches.
            old hasChanges XdScriptUsage::enabled && !current.enabled -> removed(old)
            old hasChanges XdScriptUsage::enabled && current.enabled -> added(current)
            old hasChanges XdScriptUsage::parameters -> {
                removed(old)
                added(current)
            }
        }
    }
}
