/*
 * Spring service that reports project removal and guards edits to a project's fields. A field
 * change is rejected with a localized exception when it makes a script that passed checkRule on
 * the old project fail on the new one.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.checker.checkRule
import jetbrains.youtrack.workflow.persistence.getScripts
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
internal class ProjectListener : BaseWorkflowEntityListener<XdProject>(XdProject) {
    override fun removed(removed: XdProject) {
        loadedRulesLocal.projectRemoved(removed)
    }

    override fun updated(old: XdProject, current: XdProject) {
        if (old.hasChanges(XdProject::fields)) {
            for (rule in old.getScripts()) {
                // Only a change from no findings to some findings aborts the update. For example,
                // a script with zero findings before and one after throws with its name, while a
                // script that already failed before is skipped.
                val was = checkRule(rule, old).isEmpty()
                val becomes = checkRule(rule, current).isNotEmpty()
                if (was && becomes) {
                    throw LocalizedLogicException(LocalizationObject("ProjectListener.Rule_{0}_has_been_disabled", arrayOf<Any?>(rule.name)))
                }
            }
        }
    }

}
