// Stand-in for the host product's change checks of transient entities.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

/**
 * Unlike Xodus DNQ, neither check reattaches the entity to the session first.
 */
object EntityOperations {
    @JvmStatic
    fun hasChangesExcepting(entity: TransientEntity, properties: Array<String>): Boolean = entity.hasChangesExcepting(properties)

    @JvmStatic
    fun hasChanges(entity: TransientEntity, property: String): Boolean = entity.hasChanges(property)
}

fun Entity.reattachTransient(): TransientEntity = this as TransientEntity
