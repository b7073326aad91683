/*
 * Wraps a single-value database custom field as a state-machine field when its project field has a
 * state machine attached. isAcceptable decides per field id and keeps the answer in a map built
 * lazily through gapContextLazy. postProcess then casts and wraps the field without checking. So a
 * field that is not a DatabaseSingleValueIssueCustomField makes it throw ClassCastException.
 */
package jetbrains.charisma.workflow.statemachine

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.gapContextLazy
import jetbrains.youtrack.workflow.model.StateMachine
import org.springframework.stereotype.Service

@Service
open class StateMachineIssueCustomFieldPostProcessor : IssueCustomFieldPostProcessor {
    // Caches, per custom field id, whether the field is driven by a state machine
    private val acceptableFields by gapContextLazy {
        // Keyed by field id, so the first answer for an id is reused on every later call, even if
        // a state machine is attached afterwards.
        hashMapOf<String, Boolean>()
    }

    override fun postProcess(issueCustomField: IssueCustomField): IssueCustomField =
            StateMachineIssueCustomField(issueCustomField as DatabaseSingleValueIssueCustomField)

    /**
     * A field that is already wrapped counts as acceptable without any lookup.
     */
    override fun isAcceptable(issueCustomField: IssueCustomField): Boolean =
            acceptableFields.getOrPut(issueCustomField.id,
                    {issueCustomField is StateMachineIssueCustomField
                            || (issueCustomField is DatabaseSingleValueIssueCustomField
                            && StateMachine.getStateMachine(issueCustomField.projectCustomField.xdEntity) != null)})
}
