// Stand-in for the host product's application metadata: the names of the refactorings applied to the store.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBlobStringProp

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdApplicationMetaData>("ApplicationMetaData", TransientStoreContainer) {
        override fun XdApplicationMetaData.initSingleton() {}
    }

    /** One name a line */
    private var appliedRefactorings by xdBlobStringProp()

    private val applied: List<String> get() = appliedRefactorings?.lines() ?: emptyList()

    fun isApplied(name: String) = name in applied

    fun markApplied(name: String) {
        if (!isApplied(name)) appliedRefactorings = (applied + name).joinToString("\n")
    }
}
