/*
 * Reports whether any predefined workflows remain to restore, and restores all of them when an
 * update asks for the default state.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class WorkflowsRestoreStatus : SingletonEntity() {

  val isDefault: Boolean
    get() = !predefinedWorkflowsLoader.hasWorkflowsToRestore()

  override fun updateFrom(that: Entity) {
    that as WorkflowsRestoreStatus
    // Restoration runs only if the incoming entity provides isDefault and it is true; false or an
    // absent field changes nothing.
    if (that.provides(WorkflowsRestoreStatus::isDefault) && that.isDefault) {
      predefinedWorkflowsLoader.restoreAll()
    }
  }
}
