/*
 * Returns the fixed documentation sentence for a transition's name and notes that the name can be
 * applied as a command.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x2x3x1: (GapDocStringBuilder) -> Any {
    override operator fun invoke(doc: GapDocStringBuilder): Any =
    "The name of the transition. You can use this name to apply command to the issue."
}
