/*
 * Reacts to script package updates during the application lifecycle: an MPS package whose model
 * changed stops auto-updating, and a renamed package reports each of its rules to
 * loadedRulesLocal.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class WorkflowModelChangeListener : BaseWorkflowEntityListener<XdScriptPackage>(XdScriptPackage) {
    override fun isCorrectStage(): Boolean {
        // Relies on ApplicationState ordering, so only states from lifecycle start through
        // lifecycle stop pass.
        return applicationStateHolder.get() in ApplicationState.APP_LIFECYCLE_START..ApplicationState.APP_LIFECYCLE_STOP
    }

    override fun updated(old: XdScriptPackage, current: XdScriptPackage) {
        if (old hasChanges XdScriptPackage::model && current.isMpsPackage) {
            current.allowAutoUpdate = false
        }

        // Every rule in the package is reported, even if only the package name changed.
        if (old hasChanges XdScriptPackage::name) {
            for (script in current.rules.asSequence()) {
                loadedRulesLocal.scriptModifiedOrRenamed(script)
            }
        }
    }

}
