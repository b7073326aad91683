// Stand-in for the host product's problem of a loaded object in a project, with the fixes a user may apply.
package jetbrains.youtrack.scripts.checker.problem

abstract class ValidationProblem {
    abstract fun getMessage(): String
    abstract fun getProblemKey(): String
    open fun getGlobal(): Boolean = false

    /** A fix of the problem */
    interface QuickFix {
        fun apply()
        fun isPermitted(): Boolean = true
    }

    open val quickFixes: List<QuickFix> get() = emptyList()
    val permittedFixes: List<QuickFix> get() = quickFixes.filter { it.isPermitted() }
    val canBeFixed: Boolean get() = quickFixes.isNotEmpty() && permittedFixes.size == quickFixes.size
    val id: String get() = getProblemKey()
}
