/*
 * A no-argument function object that always returns one fixed attachment-write error message.
 */
package jetbrains.youtrack.workflow.api

internal object IssueAttachmentsWorkflowApiExtensionInitClosure2 : () -> Any? {
    override fun invoke(): Any? = "Error writing attachment content"
}
