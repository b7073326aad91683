/*
 * Serves one element of the workflows collection. A GET on it returns the workflow packed as a
 * zip, and any deeper path goes to the delegate-based sub-resource lookup.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class WorkflowsResourceGetElementResourceClosure(private val element: DatabaseEntity, private val workflowsResource: WorkflowsResource) :
        RootSequenceElementResource<DatabaseEntity>(element, workflowsResource),
        DelegateBasedSubResourceGetter<DatabaseEntity> {

    @GET
    @Produces("application/zip")
    fun getProvidedZip(): Any {
        (element as Workflow).assertExportAccess()
        return workflowsResource.createZip(element.name)
    }

    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any {
        return super<DelegateBasedSubResourceGetter>.getSubResource(path)
    }
}
