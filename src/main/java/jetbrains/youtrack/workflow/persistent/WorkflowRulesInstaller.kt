/*
 * Initializes loadedRulesLocal once the application state reaches lifecycle start, via a
 * single-state Spring listener.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.core.legacy.transactional
import org.springframework.stereotype.Service

@Service
class WorkflowRulesInstaller : SingleElementApplicationStateListener(ApplicationState.APP_LIFECYCLE_START) {

    override fun changed() {
        // Wrapping init in transactional makes its reads and writes happen within one transaction.
        transactional {
            loadedRulesLocal.init()
        }
    }
}
