// Stand-in for the host product's transient entity store: an in-memory store of typed entities
// (properties, links, blobs) with per-thread sessions that track changes and call listeners on flush.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class EntityState(val type: String) {
    val properties = HashMap<String, Comparable<*>>()
    val blobs = HashMap<String, String>()
    val links = HashMap<String, LinkedHashSet<EntityId>>()

    fun copy() = EntityState(type).also { c ->
        c.properties.putAll(properties)
        c.blobs.putAll(blobs)
        links.forEach { (name, ids) -> c.links[name] = LinkedHashSet(ids) }
    }
}

class TransientEntityStore {
    internal val committed = ConcurrentHashMap<EntityId, EntityState>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val localIds = ConcurrentHashMap<Int, AtomicLong>()
    private val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    private val currentSession = ThreadLocal<TransientStoreSession?>()
    val eventsMultiplexer = IEventsMultiplexer()

    /** (entity type, link name) pairs whose source is deleted with its target, and whose targets are deleted with the source */
    val deleteSourceWithTarget: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
    val deleteTargetWithSource: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
    val requiredProperties: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

    val threadSession: TransientStoreSession? get() = currentSession.get()

    fun addListener(listener: TransientStoreSessionListener) {
        listeners += listener
    }

    fun removeListener(listener: TransientStoreSessionListener) {
        listeners -= listener
    }

    internal val sessionListeners: List<TransientStoreSessionListener> get() = listeners

    /** Runs the block in the thread's session, or in a new one that is committed at the end */
    fun <T> transactional(readonly: Boolean = false, isNew: Boolean = false, block: (TransientStoreSession) -> T): T {
        val outer = currentSession.get()
        if (outer != null && !isNew) return block(outer)
        val session = TransientStoreSession(this, readonly)
        currentSession.set(session)
        try {
            return block(session).also { session.commit() }
        } finally {
            currentSession.set(outer)
        }
    }

    /** Opens a session for the thread, to be committed or dropped by the caller and then ended */
    fun beginSession(): TransientStoreSession {
        check(currentSession.get() == null) { "A session is open already" }
        return TransientStoreSession(this).also { currentSession.set(it) }
    }

    fun endSession() = currentSession.remove()

    /**
     * Type ids are numbered from 0 in the order types are first met and live only in this map, so
     * they differ between runs, unlike the Xodus store, which keeps its type ids in its database.
     */
    fun typeIdOf(type: String) = typeIds.computeIfAbsent(type) { typeIds.size }
    fun typeOf(typeId: Int) = typeIds.entries.firstOrNull { it.value == typeId }?.key
    internal fun nextId(type: String): EntityId {
        val typeId = typeIdOf(type)
        return PersistentEntityId(typeId, localIds.computeIfAbsent(typeId) { AtomicLong() }.getAndIncrement())
    }

    fun entityOf(id: EntityId): TransientEntity? {
        val state = threadSession?.read(id) ?: committed[id] ?: return null
        return TransientEntityImpl(id, state.type, this)
    }

    /**
     * An id with no entity throws IllegalArgumentException in this stub, where Xodus throws
     * EntityRemovedInDatabaseException.
     */
    fun getEntity(id: EntityId): TransientEntity = entityOf(id) ?: throw IllegalArgumentException("Entity $id not found")

    fun getAll(types: Set<String>): List<TransientEntity> {
        val session = threadSession
        val ids = LinkedHashSet<EntityId>()
        committed.forEach { (id, state) -> if (state.type in types) ids += id }
        session?.working?.forEach { (id, state) -> if (state == null) ids -= id else if (state.type in types) ids += id }
        return ids.sorted().map { TransientEntityImpl(it, typeOf(it.typeId)!!, this) }
    }

    internal fun apply(changes: Map<EntityId, EntityState?>) = synchronized(this) {
        changes.forEach { (id, state) -> if (state == null) committed.remove(id) else committed[id] = state.copy() }
    }
}

class TransientStoreSession(val store: TransientEntityStore, val isReadonly: Boolean = false) {
    internal val working = LinkedHashMap<EntityId, EntityState?>()
    internal val created = HashSet<EntityId>()
    internal val removed = HashSet<EntityId>()
    /** What the host's services keep for the length of the session */
    val userData = HashMap<String, Any?>()
    var transientChangesTracker = TransientChangesTrackerImpl(this)
        private set

    internal fun read(id: EntityId): EntityState? = if (working.containsKey(id)) working[id] else store.committed[id]

    internal fun write(id: EntityId): EntityState {
        check(!isReadonly) { "Can't modify entities in a read-only transaction" }
        if (!working.containsKey(id)) working[id] = (store.committed[id] ?: error("Entity $id is removed")).copy()
        return working[id] ?: error("Entity $id is removed")
    }

    fun newEntity(type: String): TransientEntity {
        check(!isReadonly) { "Can't create entities in a read-only transaction" }
        val id = store.nextId(type)
        working[id] = EntityState(type)
        created += id
        transientChangesTracker.added(id)
        return TransientEntityImpl(id, type, store)
    }

    internal fun delete(entity: TransientEntityImpl) {
        if (read(entity.id) == null || !removed.add(entity.id)) return
        val all = (store.committed.keys + working.keys).filter { read(it) != null }
        read(entity.id)!!.links.forEach { (name, targets) ->
            if (entity.type to name in store.deleteTargetWithSource) targets.toList().forEach { store.entityOf(it)?.delete() }
        }
        for (sourceId in all) {
            val state = read(sourceId) ?: continue
            for ((name, targets) in state.links.filterValues { entity.id in it }) {
                val source = TransientEntityImpl(sourceId, state.type, store)
                if (state.type to name in store.deleteSourceWithTarget) source.delete() else source.deleteLink(name, entity)
            }
        }
        transientChangesTracker.removed(entity.id, entity.type)
        working[entity.id] = null
    }

    fun hasChanges() = transientChangesTracker.changesDescription.isNotEmpty()

    /** Calls the listeners, checks the constraints and saves the changes made since the previous flush */
    fun flush() {
        if (!hasChanges()) return
        store.sessionListeners.forEach { it.beforeFlushBeforeConstraints(this, transientChangesTracker.changesDescription) }
        store.eventsMultiplexer.beforeConstraints(transientChangesTracker.changesDescription)
        val changes = transientChangesTracker.changesDescription
        val violations = checkConstraints(changes)
        if (violations.isNotEmpty()) {
            store.sessionListeners.forEach { it.afterConstraintsFail(this, violations) }
            // Only the first violation is thrown in this stub, whereas DNQ throws one
            // ConstraintsValidationException that holds all the violations it found.
            throw violations.first()
        }
        val oldStates = changes.associate { it.transientEntity.id to store.committed[it.transientEntity.id] }
        store.apply(working)
        working.clear()
        created.clear()
        removed.clear()
        transientChangesTracker = TransientChangesTrackerImpl(this)
        store.sessionListeners.forEach { it.flushed(this, changes) }
        store.eventsMultiplexer.flushed(changes, oldStates)
    }

    private val afterCommit = mutableListOf<() -> Unit>()

    /** Runs the task once the session is committed */
    fun afterCommit(task: () -> Unit) {
        afterCommit += task
    }

    fun commit() {
        var rounds = 0
        while (hasChanges()) {
            check(++rounds < 10) { "Entity listeners keep changing entities" }
            flush()
        }
        afterCommit.toList().also { afterCommit.clear() }.forEach { it() }
    }

    /** Drops the changes made since the previous flush */
    fun revert() {
        working.clear()
        created.clear()
        removed.clear()
        transientChangesTracker = TransientChangesTrackerImpl(this)
    }

    private fun checkConstraints(changes: Set<TransientEntityChange>): Set<DataIntegrityViolationException> {
        return changes.filter { it.changeType != EntityChangeType.REMOVE }.flatMap { change ->
            val entity = change.transientEntity
            store.requiredProperties.filter { it.first == entity.type }.mapNotNull { (_, name) ->
                val state = read(entity.id)!!
                if (state.properties[name] == null && state.links[name].isNullOrEmpty() && state.blobs[name] == null) {
                    DataIntegrityViolationException("Property [$name] of [${entity.type}] is required", entity, name)
                } else null
            }
        }.toSet()
    }
}

/** An entity as seen from the current thread's session, or as committed when there is none */
class TransientEntityImpl(override val id: EntityId, override val type: String, override val store: TransientEntityStore) : TransientEntity {
    private val session: TransientStoreSession?
        get() = store.threadSession

    private fun state(): EntityState? = session?.read(id) ?: store.committed[id]

    private fun writable(): EntityState = (session ?: error("No transaction is open to change $type $id")).write(id)

    override val isNew: Boolean get() = session?.created?.contains(id) == true
    override val isRemoved: Boolean get() = state() == null
    override val isReadonly: Boolean get() = false

    override fun getProperty(name: String): Comparable<*>? = state()?.properties?.get(name)

    override fun setProperty(name: String, value: Comparable<*>): Boolean {
        if (getProperty(name) == value) return false
        writable().properties[name] = value
        session!!.transientChangesTracker.propertyChanged(id, type, name)
        return true
    }

    override fun deleteProperty(name: String): Boolean {
        if (getProperty(name) == null) return false
        writable().properties.remove(name)
        session!!.transientChangesTracker.propertyChanged(id, type, name)
        return true
    }

    override fun getBlobString(name: String): String? = state()?.blobs?.get(name)

    override fun setBlobString(name: String, value: String) {
        if (getBlobString(name) == value) return
        writable().blobs[name] = value
        session!!.transientChangesTracker.propertyChanged(id, type, name)
    }

    override fun getLink(name: String): TransientEntity? = getLinks(name).firstOrNull()

    override fun getLinks(name: String): List<TransientEntity> =
        state()?.links?.get(name).orEmpty().mapNotNull { store.entityOf(it) }

    override fun setLink(name: String, target: Entity?): Boolean {
        val current = state()?.links?.get(name).orEmpty()
        if (target == null && current.isEmpty() || target != null && current == setOf(target.id)) return false
        deleteLinks(name)
        if (target != null) addLink(name, target)
        return true
    }

    override fun addLink(name: String, target: Entity): Boolean {
        if (!writable().links.getOrPut(name) { LinkedHashSet() }.add(target.id)) return false
        session!!.transientChangesTracker.linkChanged(id, type, name, target, added = true)
        return true
    }

    override fun deleteLink(name: String, target: Entity): Boolean {
        if (state()?.links?.get(name)?.contains(target.id) != true) return false
        writable().links[name]!!.remove(target.id)
        session!!.transientChangesTracker.linkChanged(id, type, name, target, added = false)
        return true
    }

    override fun deleteLinks(name: String) {
        getLinks(name).forEach { deleteLink(name, it) }
    }

    override fun delete(): Boolean {
        (session ?: error("No transaction is open to delete $type $id")).delete(this)
        return true
    }

    override fun hasChanges(property: String): Boolean = session?.transientChangesTracker?.changeOf(id)?.let {
        property in it.changedProperties.orEmpty() || property in it.changedLinksDetailed.orEmpty()
    } == true

    override fun hasChanges(): Boolean = session?.transientChangesTracker?.changeOf(id) != null

    override fun hasChangesExcepting(properties: Array<String>): Boolean = session?.transientChangesTracker?.changeOf(id)?.let {
        (it.changedProperties.orEmpty() + it.changedLinksDetailed.orEmpty().keys - properties.toSet()).isNotEmpty()
    } == true

    /** The entity as committed before the current transaction */
    override val snapshot: TransientEntity get() = SnapshotEntity(id, type, store.committed[id] ?: EntityState(type), store)

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** A read-only copy of an entity's committed state; links reach the old states of entities removed since, and the
 *  copy a listener gets knows what the flush changed */
class SnapshotEntity(override val id: EntityId, override val type: String, private val state: EntityState, override val store: TransientEntityStore,
                     private val oldStates: Map<EntityId, EntityState?> = emptyMap(), private val change: TransientEntityChange? = null) : TransientEntity {
    override val isNew get() = false
    override val isRemoved get() = false
    override val isReadonly get() = true
    override val snapshot get() = this
    override fun getProperty(name: String) = state.properties[name]
    override fun getBlobString(name: String) = state.blobs[name]
    override fun getLink(name: String) = getLinks(name).firstOrNull()
    override fun getLinks(name: String) = state.links[name].orEmpty().mapNotNull { id ->
        store.entityOf(id) ?: oldStates[id]?.let { SnapshotEntity(id, it.type, it, store, oldStates) }
    }
    override fun hasChanges(property: String) = change != null && (property in change.changedProperties.orEmpty() || property in change.changedLinksDetailed.orEmpty())
    override fun hasChanges() = change != null
    override fun hasChangesExcepting(properties: Array<String>) = false
    private fun readonly(): Nothing = throw UnsupportedOperationException("Can't change a read-only copy of $type $id")
    override fun setProperty(name: String, value: Comparable<*>) = readonly()
    override fun deleteProperty(name: String) = readonly()
    override fun setBlobString(name: String, value: String) = readonly()
    override fun setLink(name: String, target: Entity?) = readonly()
    override fun addLink(name: String, target: Entity) = readonly()
    override fun deleteLink(name: String, target: Entity) = readonly()
    override fun deleteLinks(name: String) = readonly()
    override fun delete() = readonly()
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
}
