// Stand-in for the host product's typed value resolvers of scripts: the util that finds the resolver of an entity type's
// property (bean `valueResolveUtil`), the resolvers of entities, primitive values, issue links and link types, and the
// resolvers of the entities scripts name by a string.
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

interface ValueResolveUtil {
    fun getTypedValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeReference: YTypeReference): TypedValueResolver
    fun getEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeName: String, isMultiple: Boolean): EntityValueResolver
    fun getProjectEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, typeName: String, isMultiple: Boolean): EntityValueResolver
    fun getValueResolver(iterableWrapperFactory: IterableWrapperFactory?): ValueResolver
    fun getPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, entityType: String, propertyName: String): PropertyValueResolver?
    fun getEnumReferenceResolver(associationEndMetaData: AssociationEndMetaData): EnumReferenceResolver<*>?
    fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, linkName: String): PropertyValueResolver?
    fun findProjectCustomField(project: Entity, fieldName: String): Entity?
}

val valueResolveUtil: ValueResolveUtil get() = ServiceLocator.getBean("valueResolveUtil") as ValueResolveUtil

/** Finds the entity of a type that a script names by a string: a login, a name, an id */
interface EnumReferenceResolver<T> {
    val typeName: String
    fun resolve(reference: String): T?
}

/** Values of an entity type, in a project: their properties are resolved by the util */
open class EntityValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    private val projectEntity: Entity?,
    typeName: String?,
    isMultiple: Boolean,
    private val enumReferenceResolver: EnumReferenceResolver<*>?
) : TypedValueResolver(iterableWrapperFactory, typeName ?: "", isMultiple) {
    override val isPrimitive: Boolean get() = false

    open fun resolveEnumReference(enumReference: String): Any? = enumReferenceResolver?.resolve(enumReference)

    override fun resolveProperty(name: String): PropertyValueResolver? = internalResolveProperty(typeName, name)

    protected fun internalResolveProperty(typeName: String, name: String): PropertyValueResolver? =
        valueResolveUtil.getPropertyValueResolver(iterableWrapperFactory, projectEntity, typeName, name)
}

/** Primitive values of the given type name */
open class SimpleValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeName: String) : TypedValueResolver(iterableWrapperFactory, typeName, false) {
    override val isPrimitive: Boolean get() = true
}

open class ValueResolverImpl(val iterableWrapperFactory: IterableWrapperFactory?) : ValueResolver

/** A property of an entity type stored as a plain value */
class PredefinedSimpleFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory?, propertyMetaData: SimplePropertyMetaDataImpl, javaFieldName: String, val propertyName: String) :
    SimpleValueResolver(iterableWrapperFactory, propertyMetaData.typeName), PropertyValueResolver {
    private val stored = SimplePropertyValueResolver(iterableWrapperFactory, javaFieldName, propertyMetaData.typeName)
    override fun get(entity: Entity): Any? = stored.get(entity)
    override fun set(entity: Entity, value: Any?) = stored.set(entity, value)
    override fun isChanged(entity: TransientEntity): Boolean = stored.isChanged(entity)
    override fun getOldValue(entity: TransientEntity): Any? = stored.getOldValue(entity)
}

/** A link type, whose ends (its outward and inward names) are properties of its values */
class LinkTypeValueResolver(iterableWrapperFactory: IterableWrapperFactory?, private val project: Entity?, private val prototype: Entity, private val issues: EnumReferenceResolver<*>?) :
    EntityValueResolver(iterableWrapperFactory, project, XdIssueLinkPrototype.entityType, true, null), PropertyValueResolver {
    private val xdPrototype: XdIssueLinkPrototype get() = prototype.toXd()

    override fun resolveProperty(name: String): PropertyValueResolver? = when (name) {
        xdPrototype.sourceToTarget -> IssueLinkValueResolver(iterableWrapperFactory, project, name, prototype, true, issues)
        xdPrototype.targetToSource -> IssueLinkValueResolver(iterableWrapperFactory, project, name, prototype, false, issues)
        else -> null
    }

    override fun get(entity: Entity): Any? = xdPrototype
    override fun set(entity: Entity, value: Any?) = throw UnsupportedOperationException("A link type is read-only")
    override fun isChanged(entity: TransientEntity): Boolean = false
    override fun getOldValue(entity: TransientEntity): Any? = xdPrototype
}

/** The issues linked to an issue by one end of a link type, stored as the issue's links named like that end */
class IssueLinkValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, val propertyName: String, val prototype: Entity, val outward: Boolean, issues: EnumReferenceResolver<*>?) :
    EntityValueResolver(iterableWrapperFactory, project, "Issue", true, issues), PropertyValueResolver {
    override fun get(entity: Entity): Any? = ScriptingSequence(entity.getLinks(propertyName).map { it.toXd<XdEntity>() })
    override fun set(entity: Entity, value: Any?) = throw UnsupportedOperationException("Issue links are added one by one")
    override fun isChanged(entity: TransientEntity): Boolean = entity.hasChanges(propertyName)
    override fun getOldValue(entity: TransientEntity): Any? = ScriptingSequence(entity.snapshot.getLinks(propertyName).map { it.toXd<XdEntity>() })
}
