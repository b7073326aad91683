// Stand-in for the host product's typed entity listeners.
package kotlinx.dnq.listener

import jetbrains.exodus.database.EntityChangeListener
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Unlike the library's interface, this one has no updatedAsync or removedAsync, so only additions
 * get an after-save callback.
 */
interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    /** After the addition is saved; here right after the listeners of the saved addition */
    fun addedAsync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
}

fun <T : XdEntity> IEventsMultiplexer.addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) {
    val adapter = object : EntityChangeListener {
        @Suppress("UNCHECKED_CAST")
        private fun wrap(entity: TransientEntity) = type.wrap(entity)

        override fun beforeConstraints(change: TransientEntityChange) {
            val entity = change.transientEntity
            when (change.changeType) {
                EntityChangeType.ADD -> listener.addedSyncBeforeConstraints(wrap(entity))
                EntityChangeType.UPDATE -> listener.updatedSyncBeforeConstraints(wrap(entity.snapshot), wrap(entity))
                EntityChangeType.REMOVE -> listener.removedSyncBeforeConstraints(wrap(entity.snapshot))
            }
        }

        override fun flushed(change: TransientEntityChange, old: TransientEntity) {
            when (change.changeType) {
                EntityChangeType.ADD -> {
                    listener.addedSync(wrap(change.transientEntity))
                    // The library runs addedAsync later on another thread; here it runs on the
                    // flushing thread before flushed returns.
                    listener.addedAsync(wrap(change.transientEntity))
                }
                EntityChangeType.UPDATE -> listener.updatedSync(wrap(old), wrap(change.transientEntity))
                EntityChangeType.REMOVE -> listener.removedSync(wrap(old))
            }
        }
    }
    adapters[listener] = adapter
    addListener(type.entityType, adapter)
}

private val adapters = java.util.concurrent.ConcurrentHashMap<XdEntityListener<*>, EntityChangeListener>()

fun <T : XdEntity> IEventsMultiplexer.removeListener(type: XdEntityType<T>, listener: XdEntityListener<T>) {
    val adapter = adapters.remove(listener) ?: return
    removeListener(type.entityType, adapter)
}
