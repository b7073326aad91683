/*
 * Supplies a predicate that always yields true and takes no inputs.
 */
package jetbrains.charisma.workflow.restdoc

internal object StateMachineIssueCustomFieldRestDocClosure1x1x5x1: () -> Boolean {
    override operator fun invoke(): Boolean =
        true
}
