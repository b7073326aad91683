/*
 * Supplies the set of entities that are currently new.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.exodus.entitystore.Entity

interface NewEntitiesDetector {
    fun getNewEntities():Set<Entity>
}
