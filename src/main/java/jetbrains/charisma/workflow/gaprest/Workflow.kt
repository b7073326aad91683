/*
 * Exposes a workflow script package over REST: rules are child entities linked back through their
 * workflow property, projects are read from attachments, and usages pair each attached project
 * with this workflow.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.scripts.gaprest.ScriptPackage
import jetbrains.youtrack.scripts.persistent.getAttachedProjects
import kotlin.reflect.KProperty1
import jetbrains.gap.resource.SecondarySerializer

@SecondarySerializer
open class Workflow : ScriptPackage() {
  var rules: Collection<WorkflowRule> by child_many(WorkflowRule::class.java, WorkflowRule::workflow)
    .resource(WorkflowRulesResourceFactory)

  @Deprecated("see usages")
  var projects: Collection<Project> by directed_collection(Project::class.java, ::WorkflowProjects)
    .filter { _, value -> (value as Project).canUpdate() }

  val usages: Iterable<WorkflowUsage>
    get() =
      xdEntity.getAttachedProjects().map {
        val project = XodusDatabase.wrap(Project::class.java, it.entity)
        WorkflowUsage(project).apply { workflow = this@Workflow }
      }.filter { it.project!!.canAccess() }

  override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
    // Only the projects property defers to the base permission check; any other property is always
    // updatable.
    return if (property.name == "projects")
      super.canUpdateProperty(property)
    else
      true
  }
}
