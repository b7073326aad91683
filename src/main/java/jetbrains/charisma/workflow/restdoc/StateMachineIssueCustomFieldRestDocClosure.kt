/*
 * Adds REST documentation for two entity classes to a GapDocBuilder: a description for
 * StateMachineIssueCustomField and four of its fields, then for Event and two of its fields. Each
 * field block sets a description, a read-only flag with its types, or a type. Every text, field
 * name and type comes from a constant of the same name stem.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.charisma.workflow.statemachine.Event
import jetbrains.charisma.workflow.statemachine.StateMachineIssueCustomField
import jetbrains.youtrack.gaprest.doc.model.GapDocBuilder

/**
 * As an object implementing (GapDocBuilder) -> Unit, it can be passed wherever such a function is
 * expected; each call adds both entity entries to the builder it gets.
 */
internal object StateMachineIssueCustomFieldRestDocClosure: (GapDocBuilder) -> Unit {
    override operator fun invoke(doc: GapDocBuilder) {
        doc.entity(StateMachineIssueCustomField::class) {
            description(StateMachineIssueCustomFieldRestDocClosure1x1x1)
            field(StateMachineIssueCustomFieldRestDocClosure1x1x2) {
                description(StateMachineIssueCustomFieldRestDocClosure1x1x3x1)
            }
            field(StateMachineIssueCustomFieldRestDocClosure1x1x4) {
                readOnly(StateMachineIssueCustomFieldRestDocClosure1x1x5x1)
                types(StateMachineIssueCustomFieldRestDocClosure1x1x5x2)
            }
            field(StateMachineIssueCustomFieldRestDocClosure1x1x6) {
                description(StateMachineIssueCustomFieldRestDocClosure1x1x7x1)
                type(StateMachineIssueCustomFieldRestDocClosure1x1x7x2)
            }
            field(StateMachineIssueCustomFieldRestDocClosure1x1x8) {
                description(StateMachineIssueCustomFieldRestDocClosure1x1x9x1)
            }
        }
        doc.entity(Event::class) {
            description(StateMachineIssueCustomFieldRestDocClosure1x2x1)
            field(StateMachineIssueCustomFieldRestDocClosure1x2x2) {
                description(StateMachineIssueCustomFieldRestDocClosure1x2x3x1)
            }
            field(StateMachineIssueCustomFieldRestDocClosure1x2x4) {
                description(StateMachineIssueCustomFieldRestDocClosure1x2x5x1)
            }
        }
    }
}
