/*
 * Resolves a workflow's status sub-resource by looking up the requested status id in a shared map
 * of three fixed statuses.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

object StatusResourceFactory : ResourceFactory<Workflow, Status> {
  val statuses = mapOf(Workflow.ALLOW_UPDATE.entry(), Workflow.DENY_UPDATE.entry(), Workflow.UPDATE.entry())

  override fun getSubResourceForEntity(parent: Workflow, property: KMutableProperty1<Workflow, Status>, meta: MetaData<Workflow, Status>): Any {
    return object : ChildLink<Workflow, Status>(parent, property, meta) {
      /**
       * An id outside the three map keys yields null, so unknown statuses find nothing.
       */
      override fun doFind(value: Status) = statuses[value.id]
    }
  }
}
