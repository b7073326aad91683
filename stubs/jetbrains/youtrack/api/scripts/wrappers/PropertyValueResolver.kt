// Stand-in for the host product's script property resolvers: how a script reads, writes and tracks one property
// of an entity, and the factories that take over one (entity type, property) pair.
package jetbrains.youtrack.api.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.core.persistent.issue.XdProject

interface PropertyValueResolver : jetbrains.youtrack.api.workflow.wrappers.ValueResolver {
    fun get(entity: Entity): Any?
    fun set(entity: Entity, value: Any?)
    fun isChanged(entity: TransientEntity): Boolean
    fun getOldValue(entity: TransientEntity): Any?
    /** The entities linked under a collection property in the current transaction; none for a simple property */
    fun getAddedLinks(entity: TransientEntity): ScriptingSequence = ScriptingSequence(emptyList())
    fun getRemovedLinks(entity: TransientEntity): ScriptingSequence = ScriptingSequence(emptyList())
}

interface SpecificPropertyValueResolverFactory {
    val typeName: String
    val propertyName: String
    fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver

    /** The same, for a project given as a store entity, where scripts may not run (a factory gets a context of its own) */
    fun create(iterableWrapperFactory: IterableWrapperFactory?, project: jetbrains.exodus.entitystore.Entity?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver =
        create(iterableWrapperFactory ?: object : IterableWrapperFactory {}, project?.let { with(kotlinx.dnq.XdModel) { wrap(it) as XdProject } }, entityMetaData, propertyName)
}
