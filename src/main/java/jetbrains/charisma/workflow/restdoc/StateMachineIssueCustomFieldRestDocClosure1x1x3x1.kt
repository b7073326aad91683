/*
 * Returns the fixed documentation sentence for the ID of a state-machine-managed issue custom
 * field, whatever builder is passed.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x1x3x1: (GapDocStringBuilder) -> Any {
    override operator fun invoke(doc: GapDocStringBuilder): Any =
    "The ID of the issue custom field regulated by a state-machine rule."
}
