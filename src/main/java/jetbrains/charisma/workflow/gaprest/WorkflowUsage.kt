/*
 * Links one workflow to one project as a REST entity whose workflow can be replaced and whose
 * scripts can be checked for breakage. getId and isBroken dereference workflow and project with
 * !!, so both must be set first.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.checker.hasBrokenScriptingObjects

class WorkflowUsage(
        var project: Project? = null
) : DelegateProvider<Entity>() {

    var workflow: Workflow? by nullableDelegate()

    override fun getId(): String = workflow!!.id

    val isBroken: Boolean
        get() = hasBrokenScriptingObjects(workflow!!.xdEntity, project!!.xdEntity)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is WorkflowUsage && that.provides(WorkflowUsage::workflow)) {
            if (that.workflow == null) {
                throw LocalizedBadRequestException("WorkflowUsage.Field_workflow_can_t_be_null")
            }
            // Resolves the supplied workflow reference against the database rather than keeping
            // the incoming object.
            this.apply(that, WorkflowUsage::workflow) {
                it.workflow!!.find<Workflow>()
            }
        }
    }


    /**
     * Without a project, access is granted.
     */
    override fun isAccessible(): Boolean = project?.canUpdate() ?: true

}
