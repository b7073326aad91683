/*
 * Presents a workflow's attached projects as a database entity collection: reads come from the
 * attachments, while add, remove and clear attach or detach projects after checking
 * settings-update access on each.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.helpers.getQueryEngine
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.detach
import jetbrains.youtrack.scripts.persistent.getAttachedProjects

open class WorkflowProjects(val source: Workflow, val name: String, override val entityType: Class<out Project>?) : DatabaseEntities<Project> {
  override val queryEngine: QueryEngine = source.getQueryEngine()
  override val iterable: Iterable<Entity> = source.xdEntity.getAttachedProjects().map { it.entity }

  override
  fun add(element: Project): Boolean {
    element.assertUpdateSettingsAccess()
    source.xdEntity attach element.xdEntity
    // Reports a change even if the project was already attached.
    return true
  }

  override
  fun remove(element: Project): Boolean {
    element.assertUpdateSettingsAccess()
    source.xdEntity detach element.xdEntity
    return true
  }

  override
  fun clear() {
    // A failed access check stops the loop, so projects detached before it stay detached.
    forEach {
      it.assertUpdateSettingsAccess()
      source.xdEntity detach it.xdEntity
    }
  }
}
