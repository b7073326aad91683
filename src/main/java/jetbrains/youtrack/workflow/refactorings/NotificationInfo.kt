/*
 * Pairs one project with a mutable list of script packages gathered for it, starting empty.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

data class NotificationInfo(val project: XdProject, val workflows: ArrayList<XdScriptPackage> = ArrayList())
