// Stand-in for the host product's singleton entity type: the one entity of its type, created on first use.
package kotlinx.dnq.singleton

import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    abstract fun T.initSingleton()

    fun get(): T = entityStore.transactional { all().firstOrNull() ?: new { initSingleton() } }
}
