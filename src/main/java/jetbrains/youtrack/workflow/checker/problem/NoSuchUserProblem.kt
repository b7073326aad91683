/*
 * Reports a missing user login as a global problem whose single quick fix registers that login.
 */
package jetbrains.youtrack.workflow.checker.problem

class NoSuchUserProblem(val requiredUserLogin: String) : SimpleValidationProblem("NoSuchUserProblem.Create_User_with_Login_{0}", requiredUserLogin) {
    override val problemKey: String get() = "require_user_${requiredUserLogin}"

    override fun hashCode() = problemKey.hashCode()

    /**
     * Equality and hashCode both depend only on the login, so duplicates for one login merge.
     */
    override fun equals(other: Any?): Boolean = (other as? NoSuchUserProblem)?.requiredUserLogin == requiredUserLogin

    override val quickFixes: List<RegisterUserQuickFix> get() = listOf(RegisterUserQuickFix(requiredUserLogin))
}
