// Stand-in for the host product's store access: the one in-memory entity store and its transactions.
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.StoreContainer

object TransientStoreContainer : StoreContainer {
    /** Opened by the start */
    override var store: TransientEntityStore = TransientEntityStore()
}

fun <T> transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T =
    TransientStoreContainer.store.transactional(readonly, block = block)

/** Drops the changes of the current transaction since its last flush */
fun revert() {
    TransientStoreContainer.store.threadSession?.revert()
}
