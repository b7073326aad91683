// Stand-in for the host product's older store names: the same store and transactions as jetbrains.youtrack.core.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

object LegacyStoreContainer : StoreContainer by TransientStoreContainer

fun <T> transactional(block: (TransientStoreSession) -> T): T = jetbrains.youtrack.core.transactional(block = block)

abstract class XdLegacyEntityType<T : XdEntity>(entityType: String? = null) : XdNaturalEntityType<T>(entityType, TransientStoreContainer)

fun flush() {
    TransientStoreContainer.store.threadSession?.flush()
}

fun revert() = jetbrains.youtrack.core.revert()
