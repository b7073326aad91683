/*
 * Collects optional lambdas and names, then builds a PropertyValueResolver that uses each lambda
 * or name that was set and falls back to a ReferencePropertyValueResolver for each one left null.
 * The anonymous resolver reads the builder's fields on every call, not when it is built. So a
 * field changed after buildReferencePropertyValueResolver still affects the resolver already
 * returned. Iterable results from getter are wrapped as mutable or immutable, depending on
 * isMutableCollection.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolverAdapter
import jetbrains.youtrack.scripts.wrappers.immutableWrapperUtil
import kotlinx.dnq.XdEntity

class ValueResolverBuilderImpl<E : XdEntity> : ValueResolverBuilder<E> {
    /**
     * When null, get returns the reference resolver's value instead.
     */
    override var getter: ((E) -> Any?)? = null
    override var addedLinksGetter: ((E) -> Iterable<XdEntity>)? = null
    override var removedLinksGetter: ((E) -> Iterable<XdEntity>)? = null
    override var isChangedDelegate: ((E) -> Boolean)? = null
    override var typeName: String? = null
    override var propertyName: String? = null
    /**
     * Only read when getter returns an Iterable. True wraps that result in place for the entity
     * and returns the same object. False returns an immutable wrapper instead.
     */
    override var isMutableCollection: Boolean = false

    override fun buildReferencePropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory,
                                                     project: Entity,
                                                     associationEndMetaData: AssociationEndMetaData): PropertyValueResolver {
        // The base resolver is built from the given factory, project and association metadata,
        // with null as its last argument. Each override below checks the matching builder field
        // first and calls super only when that field is null.
        return object : ReferencePropertyValueResolverAdapter<XdEntity, Any?>(
                ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, null)) {

            override fun getTypeName(): String {
                return this@ValueResolverBuilderImpl.typeName ?: super.getTypeName()
            }

            override fun getPropertyName(): String {
                return this@ValueResolverBuilderImpl.propertyName ?: super.getPropertyName()
            }

            override fun get(xdEntity: XdEntity): Any? {
                this@ValueResolverBuilderImpl.getter?.let {
                    // The cast to E is unchecked, so the lambda receives whatever entity the
                    // caller passes in.
                    val result = it.invoke(xdEntity as E)
                    // mutable collections are wrapped in place and returned as is
                    return if (result is Iterable<*>) {
                        if (this@ValueResolverBuilderImpl.isMutableCollection) {
                            wrapMutableIterable(xdEntity, result)
                            result
                        } else
                            wrapImmutableIterable(result)
                    } else
                        result
                }

                // Reached only when no getter is set.
                return super.get(xdEntity)
            }

            override fun getAddedLinks(xdEntity: XdEntity): WorkflowSequence {
                this@ValueResolverBuilderImpl.addedLinksGetter?.let {
                    // The added links from the lambda are wrapped as immutable, with this resolver
                    // passed to the wrapper.
                    return immutableWrapperUtil.wrapImmutable(this, it.invoke(xdEntity as E))
                }

                return super.getAddedLinks(xdEntity)
            }

            override fun getRemovedLinks(xdEntity: XdEntity): WorkflowSequence {
                this@ValueResolverBuilderImpl.removedLinksGetter?.let {
                    // Removed links are wrapped the same way as added links.
                    return immutableWrapperUtil.wrapImmutable(this, it.invoke(xdEntity as E))
                }

                return super.getRemovedLinks(xdEntity)
            }

            override fun isChanged(xdEntity: XdEntity): Boolean {
                // The delegate returns a non-null Boolean, so only a missing delegate falls back
                // to super. A delegate's false is returned as is.
                this@ValueResolverBuilderImpl.isChangedDelegate?.invoke(xdEntity as E)?.let {
                    return it
                }
                return super.isChanged(xdEntity)
            }
        }
    }
}
