// Stand-in for the host product's persistent store handle: its location and the current transaction.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.TransientStoreContainer

class StoreTransaction(val environmentTransaction: TransientStoreSession)

object persistentEntityStore {
    fun getLocation(): String = "memory"

    val currentTransaction: StoreTransaction? get() = TransientStoreContainer.store.threadSession?.let { StoreTransaction(it) }
}

/** The store's environment: tasks that wait for the end of the current transaction */
object persistentDataEnvironment {
    fun executeTransactionSafeTask(task: () -> Unit) {
        TransientStoreContainer.store.threadSession?.afterCommit(task) ?: task()
    }
}

fun getPersistentDataEnvironment() = persistentDataEnvironment

/** A value computed once per transaction */
@Suppress("UNCHECKED_CAST")
fun <T> getCachedValue(name: String, producer: () -> T): T {
    val session = TransientStoreContainer.store.threadSession ?: return producer()
    return session.userData.getOrPut("cached:$name") { producer() } as T
}

/** Numbers of new issues per project; a failed transaction gives back the numbers it took */
object issueNumberProvider {
    private val lastNumbers = java.util.concurrent.ConcurrentHashMap<jetbrains.exodus.entitystore.EntityId, Long>()
    private val taken = ThreadLocal.withInitial { mutableMapOf<jetbrains.exodus.entitystore.EntityId, Long>() }

    fun next(project: jetbrains.youtrack.core.persistent.issue.XdProject): Long =
        lastNumbers.merge(project.entityId, 1L, Long::plus)!!.also { taken.get().merge(project.entityId, 1L, Long::plus) }

    fun tryRevert(project: jetbrains.youtrack.core.persistent.issue.XdProject) {
        taken.get().remove(project.entityId)?.let { count -> lastNumbers.computeIfPresent(project.entityId) { _, last -> last - count } }
    }

    /** Forgets what the thread took once its transaction is done */
    fun committed() = taken.get().clear()
}
