// Stand-in for the host product's REST sub-resources of an entity's properties.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SubResources
import javax.ws.rs.Path
import javax.ws.rs.PathParam

interface DelegateBasedSubResourceGetter<T : Entity> {
    fun subResourceOwner(): T

    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = SubResources.of(subResourceOwner(), path)
}
