/*
 * Returns fixed documentation for the events a client can send to change a state-machine custom
 * field.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x1x9x1: (GapDocStringBuilder) -> Any {
    /**
     * The concatenation keeps the embedded newline and the indentation spaces after it in the
     * returned text.
     */
    override operator fun invoke(doc: GapDocStringBuilder): Any =
        "The list of possible events that you can send to update the <code>StateMachineIssueCustomField</code>. It's the list of transitions available in the current state according to the state-machine rule. \n"+
    "                For more details, see <a href=\"https://www.jetbrains.com/help/youtrack/devportal/state-machine-per-issue-type.html\">State-machine Rules</a>."
}
