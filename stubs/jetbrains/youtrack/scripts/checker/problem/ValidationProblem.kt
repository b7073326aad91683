// Stand-in for the host product's problem of a loaded object in a project, with the fixes a user may apply.
package jetbrains.youtrack.scripts.checker.problem

abstract class ValidationProblem {
    abstract val message: String
    abstract val problemKey: String
    open val global: Boolean get() = false

    /** A fix of the problem */
    interface QuickFix {
        fun apply()
        val description: String
        fun isPermitted(): Boolean = true
    }

    open val quickFixes: Iterable<QuickFix> get() = emptyList()
    val permittedFixes: List<QuickFix> get() = quickFixes.filter { it.isPermitted() }
    val canBeFixed: Boolean get() = quickFixes.any() && permittedFixes.size == quickFixes.count()
    /** The project and the entry the problem was found for, set by the cache that checks them */
    internal var scope: String? = null
    val id: String get() = scope?.let { "$it/$problemKey" } ?: problemKey
}
