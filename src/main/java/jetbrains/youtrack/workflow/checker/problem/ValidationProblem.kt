/*
 * Narrows the scripts checker problem to workflow quick fixes, which default to none. Subclasses
 * must supply the key, the message and the global flag.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix

abstract class ValidationProblem : jetbrains.youtrack.scripts.checker.problem.ValidationProblem() {
    abstract override val problemKey: String
    abstract override val message: String
    override val quickFixes: Iterable<QuickFix> = emptyList()
    abstract override val global: Boolean
}
