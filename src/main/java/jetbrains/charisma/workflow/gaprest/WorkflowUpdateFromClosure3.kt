/*
 * Untyped get and set of a workflow's language; set requires a PackageLanguage, so null or another
 * type fails.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure3 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).language
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).language = value as PackageLanguage
    }
}
