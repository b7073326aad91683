/*
 * A NotARule entry that keeps exception e together with ruleFqName.
 */
package jetbrains.youtrack.workflow.persistent

internal class ErroneousRule(
    val e: Exception,
    ruleFqName: String
) : NotARule(ruleFqName)
