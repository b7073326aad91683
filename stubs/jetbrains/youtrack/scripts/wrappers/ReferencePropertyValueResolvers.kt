// Stand-in for the host product's resolvers of links (a single entity or a collection) for scripts, the typed
// adapter the module's resolvers extend, and the lookup of the factories that take over (entity type, property) pairs.
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component

/** Projects named in scripts by short name or name */
@Component
class ProjectReferenceResolver : EnumReferenceResolver<XdProject> {
    override val typeName: String get() = XdProject.entityType

    override fun resolve(reference: String): XdProject? =
        XdProject.filter { (it.shortName eq reference) or (it.name eq reference) }.firstOrNull()
}

/** A link of an entity: one entity, or several as a sequence; what was linked and unlinked in the transaction */
open class ReferencePropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    val project: XdProject?,
    val associationEndMetaData: AssociationEndMetaData,
    val enumReferenceResolver: EnumReferenceResolver<*>?,
    isMultiple: Boolean = false
) : EntityValueResolver(iterableWrapperFactory, project?.entity, null, isMultiple, enumReferenceResolver), PropertyValueResolver {
    constructor(iterableWrapperFactory: IterableWrapperFactory?, project: Entity, associationEndMetaData: AssociationEndMetaData, enumReferenceResolver: EnumReferenceResolver<*>?) :
        this(iterableWrapperFactory, project.toXd<XdProject>(), associationEndMetaData, enumReferenceResolver)

    val propertyName: String get() = associationEndMetaData.name
    override val typeName: String get() = associationEndMetaData.oppositeEntityMetaData.type

    override fun get(entity: Entity): Any? = entity.getLinks(propertyName).map { it.toXd<XdEntity>() }
        .let { if (it.size > 1) ScriptingSequence(it) else it.firstOrNull() }

    override fun set(entity: Entity, value: Any?) {
        entity.setLink(propertyName, (unwrap(value) as XdEntity?)?.entity)
    }

    /** An entity, or the one a script names by a string */
    fun unwrap(value: Any?): Any? = when (value) {
        is Entity -> value.toXd<XdEntity>()
        is String -> resolveEnumReference(value) ?: throw IllegalArgumentException("No $propertyName $value")
        else -> value
    }

    override fun isChanged(entity: TransientEntity): Boolean = entity.hasChanges(propertyName)

    override fun getOldValue(entity: TransientEntity): Any? = entity.snapshot.getLink(propertyName)?.toXd<XdEntity>()

    private fun changed(entity: TransientEntity, added: Boolean): ScriptingSequence {
        val change = entity.store.threadSession?.transientChangesTracker?.changeOf(entity.id)?.changedLinksDetailed?.get(propertyName)
        return ScriptingSequence((if (added) change?.addedEntities else change?.removedEntities).orEmpty().map { it.toXd<XdEntity>() })
    }

    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence = changed(entity, true)

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence = changed(entity, false)
}

/** A link resolver over typed entities: subclasses override the typed members */
@Suppress("UNCHECKED_CAST")
abstract class ReferencePropertyValueResolverAdapter<E : XdEntity, V>(val delegate: ReferencePropertyValueResolver) : PropertyValueResolver {
    open fun get(xdEntity: E): V = delegate.get(xdEntity.entity) as V
    open fun set(xdEntity: E, value: V?) = delegate.set(xdEntity.entity, value)
    open fun isChanged(xdEntity: E): Boolean = delegate.isChanged(xdEntity.entity as TransientEntity)
    open fun getOldValue(xdEntity: E): Any? = delegate.getOldValue(xdEntity.entity as TransientEntity)
    open fun getAddedLinks(xdEntity: E): ScriptingSequence = delegate.getAddedLinks(xdEntity.entity as TransientEntity)
    open fun getRemovedLinks(xdEntity: E): ScriptingSequence = delegate.getRemovedLinks(xdEntity.entity as TransientEntity)

    open fun getTypeName(): String = delegate.typeName
    open fun getPropertyName(): String = delegate.propertyName

    fun wrapImmutableIterable(items: Iterable<*>): ScriptingSequence = ScriptingSequence(items.toList())

    /** Changes of a collection write through to the store here, so the items are handed on as they are */
    protected fun wrapMutableIterable(xdEntity: E, items: Iterable<*>): ScriptingSequence = ScriptingSequence(items.toList())

    private fun Entity.xd(): E = toXd<XdEntity>() as E
    final override fun get(entity: Entity): Any? = get(entity.xd())
    final override fun set(entity: Entity, value: Any?) = set(entity.xd(), delegate.unwrap(value) as V?)
    final override fun isChanged(entity: TransientEntity): Boolean = isChanged(entity.xd())
    final override fun getOldValue(entity: TransientEntity): Any? = getOldValue(entity.xd())
    final override fun getAddedLinks(entity: TransientEntity): ScriptingSequence = getAddedLinks(entity.xd())
    final override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence = getRemovedLinks(entity.xd())
}

/** The factories of the Spring context by (entity type, property) */
object SpecificPropertyValueResolvers {
    private var factories: Pair<ApplicationContext, Map<Pair<String, String>, SpecificPropertyValueResolverFactory>>? = null

    private fun factories(): Map<Pair<String, String>, SpecificPropertyValueResolverFactory> {
        val context = try { ServiceLocator.context } catch (e: UninitializedPropertyAccessException) { return emptyMap() }
        return factories?.takeIf { it.first === context }?.second
            ?: context.getBeansOfType(SpecificPropertyValueResolverFactory::class.java).values
                .associateBy { it.typeName to it.propertyName }.also { factories = context to it }
    }

    /** The resolver of the factory that took over the property of the entity's type, if any */
    fun resolverFor(entity: XdEntity, propertyName: String, context: IterableWrapperFactory): PropertyValueResolver? =
        factories()[entity.entity.type to propertyName]?.create(context, (entity as? XdProjectDocument)?.project, EntityMetaData(entity.entity.type, setOf(propertyName)), propertyName)
}

@get:JvmName("immutableWrapperUtilInstance")
val immutableWrapperUtil: jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil
    get() = ServiceLocator.getBean("immutableWrapperUtil") as jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil

/** A read-only sequence of entities handed to scripts, each as the resolver wraps it */
class ImmutableIterableWrapper(val valueResolver: jetbrains.youtrack.api.workflow.wrappers.ValueResolver, items: Iterable<Any?>) :
    ScriptingSequence(items.map { valueResolver.wrap(it) })
