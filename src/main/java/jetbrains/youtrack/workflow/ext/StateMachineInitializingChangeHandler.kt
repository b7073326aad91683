/*
 * Sends the initial event to a project's state machines when an issue is new, or when a draft
 * issue's project has changed. Machines whose field has no condition get the event directly.
 * Machines on conditional fields get it only if that field is visible in the issue. Each call
 * returns the same result, built at the start with false and DONT_INVOKE.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.api.findFieldByName
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.persistent.getFieldToApplicableStateMachine
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import mu.KLogging

class StateMachineInitializingChangeHandler(issue: XdIssue) : EntityChangeHandler<XdIssue>(issue, EntityChangeHandler.Priority(HandlerGroup.BEFORE, Integer.MAX_VALUE - 100)) {

    override fun doInvoke(): InvocationResult {
        val invocationResult = InvocationResult(false, InvocationPolicy.DONT_INVOKE)
        // Removed issues are skipped before any field or project is read.
        if (entity.isRemoved) return invocationResult

        // Runs for draft issues whose project changed and for new issues
        if (entity.isDraft && entity.hasChanges(XdIssue::project)) {
            // fall through
        } else if (entity.isNew) {
            // fall through
        } else {
            return invocationResult
        }

        // Logs at trace level, before any event is sent.
        logger.trace(RulesRunnerInitStateMachinesIfNeededClosure2(entity))
        val project = entity.project
        val stateMachines = project.getFieldToApplicableStateMachine().values

        // Names of fields without conditions
        val fields = getFields(project)
        // Only fields whose condition is null count here. Their prototype names go into a set, so
        // the partition below matches machines by field name.
        val noConditionFieldNames = fields.query(XdProjectCustomField::condition eq null).asIterable().map {
            it.prototype.name
        }.toSet()

        // Example: if State has no condition and Stage has one, State's machine goes to
        // noConditionSMs and Stage's goes to conditionSMs.
        val (noConditionSMs, conditionSMs) = stateMachines.partition {
            noConditionFieldNames.contains(it.fieldName)
        }

        val issue = entity.entity

        // Handle state machine 'initialize' events for state machines without conditions
        StateMachine.handleEvent(issue, noConditionSMs, Event.TO_INITIAL)

        // Handle state machine 'initialize' events for state machines with conditions (if the field is visible in the issue)
        val filtered = conditionSMs.filter {
            // If no field by this name exists in the project, the machine is treated as not
            // visible and gets no initial event.
            project.findFieldByName(it.fieldName)?.isVisibleInIssue(entity) ?: false
        }
        // Unconditional machines are always initialised before the visible conditional ones.
        StateMachine.handleEvent(issue, filtered, Event.TO_INITIAL)

        return invocationResult
    }

    companion object : KLogging()
}
