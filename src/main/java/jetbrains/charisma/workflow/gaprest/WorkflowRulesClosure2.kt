/*
 * Gets a rule's workflow; a non-WorkflowRule receiver fails the cast.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowRulesClosure2 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as WorkflowRule).workflow
    }
}
