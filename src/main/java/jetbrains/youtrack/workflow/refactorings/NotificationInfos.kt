/*
 * Groups script packages by project, keeping one NotificationInfo per project in order of first
 * appearance.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class NotificationInfos(val infos: ArrayList<NotificationInfo> = ArrayList()) {

    fun add(project: XdProject, workflow: XdScriptPackage) {
        // A linear scan that matches projects with equals and takes the first hit.
        var info = infos.firstOrNull { it.project == project }
        if (info == null) {
            info = NotificationInfo(project)
            infos.add(info)
        }
        // Duplicates are not filtered, so adding the same workflow twice lists it twice.
        info.workflows.add(workflow)
    }
}
