package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.youtrack.core.persistent.user.XdUser

interface QuickFix {

    fun apply()

    fun getDescription(): String

    fun isAccessible(user: XdUser): Boolean
}
