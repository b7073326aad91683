/*
 * Implements the state machine provider service. For a project field, it finds the state machine
 * rule and picks the non-time event whose transitions lead to a wanted value. It then sets that
 * value by sending the event. Both getStateMachineEventToMove and setValueWithStateMachine use
 * getMatchingEventOrNull for this event lookup. All methods except hasStateMachine go through
 * getStateMachine, which throws IllegalStateException when the project has no rule for the field.
 */
package jetbrains.youtrack.workflow.ext

import javax.ws.rs.BadRequestException
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.plugin.StateMachineProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StateMachineTimeEvent
import org.springframework.stereotype.Service

@Service("stateMachineProvider")
class StateMachineProviderImpl : StateMachineProvider {

    override fun getStateMachineEventToMove(issue: XdIssue, prototype: XdCustomFieldPrototype, fieldValue: XdField): String? = getMatchingEventOrNull(issue, prototype, fieldValue)?.name

    override fun setValueWithStateMachine(issue: XdIssue, prototype: XdCustomFieldPrototype, targetValues: Iterable<XdField>, getErrorMessage: () -> String) {
        // If the issue already holds one of the targets, no event is sent.
        if (targetValues.contains(prototype.getValue(issue))) return
        // Targets are tried in order, and the first one reachable by an event wins. If none is
        // reachable, the caller's message is thrown as a BadRequestException.
        targetValues.forEach { targetValue ->
            getMatchingEventOrNull(issue, prototype, targetValue)?.let { event ->
                sendEvent(issue, getStateMachine(issue.project, prototype), event)
                // This non-local return leaves setValueWithStateMachine itself, so at most one
                // event is sent.
                return
            }
        }
        throw BadRequestException(getErrorMessage())
    }

    private fun sendEvent(issue: XdIssue, stateMachine: StateMachine, event: Event) {
        // The chosen transition is recorded in the current context before the machine handles the
        // event.
        ContextProvider.getContext().addSelectedTransition(event.name, issue.entity)
        stateMachine.handle(event.name, issue)
    }

    private fun getMatchingEventOrNull(xdIssue: XdIssue, xdField: XdCustomFieldPrototype, xdFieldValue: XdField): Event? {
        val stateMachine: StateMachine = getStateMachine(xdIssue.project, xdField)
        val toName = xdFieldValue.name
        // Only localizable values have a localized name. For any other value this stays null, so
        // only the plain name can match.
        val toLocalizedName = if (xdFieldValue is XdLocalizableField) xdFieldValue.localizedName else null
        // Time events are dropped. An event is kept if any of its transitions targets a state
        // named like the value, either by plain or localized name. The first kept key is returned.
        // Example: for value Fixed, with fix leading to Fixed and reopen leading to Open, the
        // result is fix.
        return stateMachine.getTransitions(xdIssue)
            .filterKeys { it !is StateMachineTimeEvent }
            .filterValues {
                it.any { transition ->
                    val target = transition.target
                    target != null && (toName == target.name
                            || toLocalizedName == target.name)
                }
            }.keys.firstOrNull()
    }

    override fun hasStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): Boolean {
        return StateMachine.getStateMachine(project, prototype) != null
    }

    final fun getStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): StateMachine {
        return StateMachine.getStateMachine(project, prototype)
                ?: throw IllegalStateException("No StateMachine rule found in project ${project.name} for field ${prototype.name}")
    }

    override fun getLocalizedState(issue: XdIssue, prototype: XdCustomFieldPrototype): String? {
        val project = issue.project
        val stateMachine = getStateMachine(project, prototype)
        // The localized state is read from the machine using the issue's underlying entity.
        return stateMachine.getLocalizedState(issue.entity)
    }

    override fun getStateMachineName(project: XdProject, prototype: XdCustomFieldPrototype): String? {
        val stateMachine = getStateMachine(project, prototype)
        // Returns the machine's fqName. This throws rather than returning null when no rule
        // exists.
        return stateMachine.fqName
    }
}
