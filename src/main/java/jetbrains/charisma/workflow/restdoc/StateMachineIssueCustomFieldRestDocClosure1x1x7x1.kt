/*
 * Returns fixed HTML documentation for the transition-name property, which is used when updating a
 * state-machine custom field.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object StateMachineIssueCustomFieldRestDocClosure1x1x7x1: (GapDocStringBuilder) -> Any {
    /**
     * The pieces are joined with plus, so each embedded newline and the run of spaces after it
     * stay in the text. The paragraph and code tags are passed through as literal markup for
     * whatever renders the result.
     */
    override operator fun invoke(doc: GapDocStringBuilder): Any =
        "<p>The name of the transition that is used to set a value for the <code>StateMachineIssueCustomField</code>. The names of transitions are set in the state-machine script. \n"+
    "                For more details, see <a href=\"https://www.jetbrains.com/help/youtrack/devportal/state-machine-per-issue-type.html\">State-machine Rules</a>.</p>"+
    "<p>Use this property for updating <code>StateMachineIssueCustomField</code>. \n"+
    "                        When you read a <code>StateMachineIssueCustomField</code> entity, this property is always <code>null</code>.</p>"
}
