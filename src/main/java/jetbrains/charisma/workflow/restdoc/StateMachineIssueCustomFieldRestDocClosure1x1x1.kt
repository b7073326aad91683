/*
 * Returns a fixed documentation sentence for an issue custom field that a state-machine workflow
 * rule manages.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x1x1: (GapDocStringBuilder) -> Any {
    override operator fun invoke(doc: GapDocStringBuilder): Any =
    "Represents the issue custom field that is managed by a state-machine rule in workflow."
}
