/*
 * Returns the fixed sentence describing a transition between values of a custom field governed by
 * a state-machine rule.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x2x1: (GapDocStringBuilder) -> Any {
    override operator fun invoke(doc: GapDocStringBuilder): Any =
    "Represents a transition from one value to another for a custom field that is managed by a state-machine rule in workflow."
}
