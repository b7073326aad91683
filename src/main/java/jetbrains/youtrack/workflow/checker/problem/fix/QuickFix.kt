/*
 * Base for workflow quick fixes: each fix checks access for a given user, and isPermitted applies
 * that check to the logged-in user.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem

interface QuickFix : ValidationProblem.QuickFix {

    override fun apply()

    override val description: String

    fun isAccessible(user: XdUser): Boolean

    override fun isPermitted() = isAccessible(xdLoggedInUser)
}
