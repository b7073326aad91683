// Stand-in for the host product's cache of the names issue links are stored under.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.toList

object linkAssociationsCache {
    fun getAllAssociations(): Array<String> = transactional {
        XdIssueLinkPrototype.all().toList().flatMap { listOf(it.sourceToTarget, it.targetToSource) }.distinct().toTypedArray()
    }
}
