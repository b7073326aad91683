/*
 * Narrows ValueResolveUtil so that findLinkTypeResolver takes an XdProject when looking up the
 * resolver for a named link type.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil

interface XdValueResolveUtil : ValueResolveUtil {
    /**
     * The factory and project may be null, but linkName may not. A null result means no resolver
     * was found.
     */
    override fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?,
                                      project: XdProject?,
                                      linkName: String): PropertyValueResolver?

}
