// Stand-in for the host product's service through which plugins declare a script property of their own
// (a getter, what was linked and unlinked, whether it changed) over a link of an entity type.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlin.reflect.KClass

interface ValueResolverBuilder<E : XdEntity> {
    var getter: ((E) -> Any?)?
    var addedLinksGetter: ((E) -> Iterable<XdEntity>)?
    var removedLinksGetter: ((E) -> Iterable<XdEntity>)?
    var isChangedDelegate: ((E) -> Boolean)?
    var typeName: String?
    var propertyName: String?
    var isMutableCollection: Boolean
    fun buildReferencePropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory, project: Entity, associationEndMetaData: AssociationEndMetaData): PropertyValueResolver
}

interface ValueResolverBuilderFactory {
    fun <E : XdEntity> create(entityType: KClass<E>): ValueResolverBuilder<E>
}
