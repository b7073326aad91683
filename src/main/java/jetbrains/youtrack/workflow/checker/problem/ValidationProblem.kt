package jetbrains.youtrack.workflow.checker.problem

import java.util.UUID
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix

abstract class ValidationProblem {
    val id: String = UUID.randomUUID().toString()
    abstract val problemKey: String
    abstract val message: String
    open val quickFixes: Iterable<QuickFix> = emptyList()
    abstract val global: Boolean

    // do not include those methods, calculated relative values into hashCode && equals methods
    val permittedFixes get() = quickFixes.filter { it.isAccessible(xdLoggedInUser) }
    val canBeFixed get() = permittedFixes.isNotEmpty()
}
