/*
 * Contract for a step that acts on a workflow event context.
 */
package jetbrains.youtrack.workflow.model

interface Action {
    fun action(context: EventContext)
}
