/*
 * Returns the fixed documentation sentence for how a transition appears in the interface, with the
 * trailing space included.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x2x5x1: (GapDocStringBuilder) -> Any {
    override operator fun invoke(doc: GapDocStringBuilder): Any =
    "The presentation of the transition in the interface. "
}
