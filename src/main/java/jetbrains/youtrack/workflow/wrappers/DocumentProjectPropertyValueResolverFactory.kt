/*
 * Gives workflow scripts a "project" property on the document type named by each subclass. Reads
 * go through a ReferencePropertyValueResolver backed by the injected ProjectReferenceResolver.
 * Writes go through the adapter's set, which accepts only an XdProjectDocument, refuses a null
 * project and calls DocumentProjectChangeListeners only when the project really changes. Spring
 * must inject both lateinit fields before create is called, because the returned resolver reads
 * them.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListeners
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.ProjectReferenceResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolverAdapter
import kotlinx.dnq.XdEntity
import org.springframework.beans.factory.annotation.Autowired

abstract class DocumentProjectPropertyValueResolverFactory<T : XdEntity>(
        override val typeName: String
) : SpecificPropertyValueResolverFactory {

    override val propertyName: String get() = "project"

    @Autowired
    lateinit var valueResolver: ProjectReferenceResolver

    @Autowired
    lateinit var documentProjectChangeListeners: DocumentProjectChangeListeners

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {

        // The !! throws NullPointerException if the entity metadata has no association end under
        // this name, so the factory only works for types that declare it.
        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName)!!
        val resolver = ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, valueResolver)

        return object : ReferencePropertyValueResolverAdapter<XdEntity, XdProject>(resolver) {

            override fun set(document: XdEntity, value: XdProject?) {
                if (document !is XdProjectDocument) throw IllegalArgumentException()
                // Assigning the project the document already has does nothing, so no listeners
                // fire for it.
                if (document.project != value) {
                    // The elvis throw runs before the assignment, so a null value leaves the
                    // document unchanged and no listener is called.
                    document.project = value
                            ?: throw IllegalArgumentException("issue.project can not be null")
                    documentProjectChangeListeners.invokeListeners(document)
                }
            }
        }
    }

}
