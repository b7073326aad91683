/*
 * Builds the change handlers that workflow code runs for a changed project document or comment.
 * create returns nothing while the workflow listener reports workflows disabled. Otherwise it
 * resolves the owning project and picks that project's applicable, activated stateless rules and,
 * for live issues only, its state machines. It wraps each one with the entity and project. Results
 * come back as stateless wrappers, then state-machine wrappers, then one initializing handler when
 * any state machine applies.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.ChangeHandlersFactory
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessRule

import kotlinx.dnq.XdEntity

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class WorkflowEntityChangeHandlersFactory : ChangeHandlersFactory {

    @Autowired
    lateinit var workflowIssueListener: WorkflowIssueListenerImpl

    override fun create(entity: XdEntity): Iterable<EntityChangeHandler<*>> {
        // Checked first, so a disabled workflow yields no handlers even for supported entities.
        if (workflowIssueListener.isWorkflowDisabled()) return listOf()

        val project: XdProject = when (entity) {
            is XdProjectDocument -> entity.project
            is XdComment -> entity.container.project
            else -> return listOf()
        }

        val loadedLocalVersion = loadedPluggableObjectsLocal.objectIsApplicable[project]?.values
        val statelessRules = when {
            // Exact class equality keeps only StatelessRule objects, not subclasses; a project
            // missing from the map, or a new project, gives an empty list.
            !project.isNew -> loadedLocalVersion?.filter { it.scriptingObject?.javaClass == StatelessRule::class.java }
                    ?.filter { it.isApplicable }
                    ?.filter { it.isActivated }
                    ?.map { it.scriptingObject as StatelessRule } ?: listOf()

            else -> listOf()
        }

        // A rule can be active for the project yet still skip this entity when isApplicableTo
        // rejects it.
        val statelessRulesWrappers = statelessRules
                .filter { it.isApplicableTo(entity) }
                .map { rule -> StatelessRuleWrappingChangeHandler(rule, entity, project) }

        // Deleted issues and non-issue entities get no state-machine handlers.
        val stateMachineWrappers = if (entity !is XdIssue || entity.deleted) {
            listOf()
        } else {
            val loadedLocalVersion = loadedPluggableObjectsLocal.objectIsApplicable[project]?.values
            val stateMachines = when {
                !project.isNew -> loadedLocalVersion?.filter { it.scriptingObject?.javaClass == StateMachine::class.java }
                        ?.filter { it.isApplicable }
                        ?.filter { it.isActivated }
                        ?.map { it.scriptingObject as StateMachine } ?: listOf()

                else -> listOf()
            }

            stateMachines.map { stateMachine -> StateMachineWrappingChangeHandler(stateMachine, entity, project) }
        }

        // For example, two matching state machines give three handlers here: two wrappers and one
        // initializer, while none gives no initializer. The cast below holds because wrappers
        // exist only for an XdIssue.
        val smInitializingHandler = if (stateMachineWrappers.isEmpty()) {
            listOf()
        } else {
            listOf(StateMachineInitializingChangeHandler(entity as XdIssue))
        }

        return statelessRulesWrappers + stateMachineWrappers + smInitializingHandler
    }
}
