/*
 * Adapts a ReferencePropertyValueResolver so that it can be called with typed XdEntity values of
 * type E as well as raw entities. Each raw-Entity overload converts its argument with xd() and
 * calls the typed overload. The typed overload passes xdEntity.entity back to the delegate, which
 * does the actual work. On write, script values are unwrapped and entities turned into E. On read,
 * XdEntity results are turned back into raw entities and wrapped again for the script. All type
 * metadata is taken from the delegate.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * The superclass is built with null and false arguments, so type, name and primitiveness must come
 * from the delegate through the overrides below.
 */
abstract class ReferencePropertyValueResolverAdapter<E : XdEntity, V : Any?>(
    val delegate: ReferencePropertyValueResolver
) : EntityValueResolver(null, null, null, false, null),
    jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver {

    override fun getType(): Class<*> = delegate.type

    override fun isPrimitive() = delegate.isPrimitive

    override fun getTypeName(): String = delegate.typeName

    override fun getPropertyName(): String = delegate.propertyName

    /**
     * The typed get is called first, then any XdEntity result is replaced by its raw entity before
     * wrap. For example, a linked user comes back as an XdEntity and is wrapped as its underlying
     * Entity.
     */
    fun get(entity: Entity): Any? = wrap(get(entity.xd()).let {
        if (it is XdEntity) it.entity else it
    })

    /**
     * The cast to V is unchecked, so a wrong V only fails where the value is later used.
     */
    operator fun get(xdEntity: E): V? = delegate[xdEntity.entity] as V

    fun has(entity: Entity) = has(entity.xd())

    fun has(xdEntity: E) = delegate.has(xdEntity.entity)

    fun getAddedLinks(entity: TransientEntity) = getAddedLinks(entity.xd())

    /**
     * The entity must be a TransientEntity, or the cast throws ClassCastException. The same holds
     * for getOldValue, isChanged and getRemovedLinks.
     */
    fun getAddedLinks(xdEntity: E): WorkflowSequence = delegate.getAddedLinks(xdEntity.entity as TransientEntity)

    /**
     * The value is unwrapped first, and a resulting Entity is converted to E so that it matches
     * the typed set.
     */
    operator fun set(entity: Entity, value: Any) =
        set(entity.xd(), unwrap(value).let { if (it is Entity) it.xd() else it } as V?)

    operator fun set(xdEntity: E, value: V?) {
        delegate.set(xdEntity.entity, value)
    }

    fun getOldValue(entity: TransientEntity) = getOldValue(entity.xd())

    fun getOldValue(xdEntity: E): V? = delegate.getOldValue(xdEntity.entity as TransientEntity) as V?

    fun isChanged(entity: TransientEntity) = isChanged(entity.xd())

    fun isChanged(xdEntity: E) = delegate.isChanged(xdEntity.entity as TransientEntity)

    fun getRemovedLinks(entity: TransientEntity) = getRemovedLinks(entity.xd())

    fun getRemovedLinks(xdEntity: E): WorkflowSequence = delegate.getRemovedLinks(xdEntity.entity as TransientEntity)

    fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = delegate.isAccessible(entity, user, write)

    override fun resolveProperty(name: String?): jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver? =
        delegate.resolveProperty(name)

    override fun resolveEnumReference(enumReference: String?): Any? = delegate.resolveEnumReference(enumReference)

    override fun unwrap(wrappedValue: Any?): Any = delegate.unwrap(wrappedValue)

    fun wrap(unwrappedValue: Any?): Any = delegate.wrap(unwrappedValue)

    /**
     * The delegate's result is cast, so a different wrapper type throws ClassCastException.
     */
    override fun wrapEntity(entity: Entity?): PersistentEntityWrapper = delegate.wrapEntity(entity) as PersistentEntityWrapper

    fun isMultiple() = delegate.isMultiple

    /**
     * The owning entity and this resolver are passed with the elements. Elements are converted
     * lazily, with XdEntity values replaced by raw entities.
     */
    protected fun wrapMutableIterable(e: E, entities: Iterable<*>): WorkflowSequence? = scriptingContext.getMutableIterableWrapper(
        e.entity, this,
        entities.asSequence()
            .map {
                if (it is XdEntity) it.entity else it
            }
            .asIterable()
    )

    /**
     * Converts through toXd and then makes an unchecked cast to E.
     */
    private fun Entity.xd(): E = toXd<XdEntity>() as E

    companion object {

        /**
         * The context is read from scriptingContextHolder on every access and is never cached.
         */
        val scriptingContext: AbstractScriptingContext
            get() = scriptingContextHolder.get()
    }
}
