/*
 * Copies workflow attachments when a project is cloned: each entry of the source that can be
 * attached is attached to the target, keeping the source's enabled flag.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.project.ProjectCloneHandler
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.getCanBeAttached
import jetbrains.youtrack.scripts.persistent.getPluginEntryConfigurations
import org.springframework.stereotype.Component

@Component
class WorkflowProjectCloneHandler : ProjectCloneHandler {

    /**
     * Declares that custom fields must already be cloned before this handler runs.
     */
    override val prerequisites: ProjectCloneHandler.Prerequisites
        get() = ProjectCloneHandler.Prerequisites.CLONED_CUSTOM_FIELDS

    override fun clone(source: XdProject, target: XdProject) {
        source.getPluginEntryConfigurations()
            .forEach {
                if (it.entry.getCanBeAttached()) {
                    it.entry.attach(target).enabled = it.enabled
                }
            }
    }
}
