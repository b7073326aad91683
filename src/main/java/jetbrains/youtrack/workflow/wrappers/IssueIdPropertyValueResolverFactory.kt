/*
 * Registers, as a Spring service, the factory that supplies the resolver for an issue's "id"
 * scripting property. Its type name and property name pick out when it applies. Each create call
 * returns a new IssueIdPropertyValueResolver bound to the given project.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import mu.KLogging
import org.springframework.stereotype.Service

@Service
open class IssueIdPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    companion object : KLogging() {
        /**
         * Property name under which the resolver is looked up; the companion also supplies a
         * logger.
         */
        const val ID = "id"
    }

    override val typeName: String get() = XdIssue.entityType

    override val propertyName: String get() = ID

    /**
     * Entity metadata is not used; the resolver needs only the wrapper factory, the project and
     * the property name.
     */
    override fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        return IssueIdPropertyValueResolver(iterableWrapperFactory, project, propertyName)
    }
}
