// Stand-in for the host product's lookup of the stored entity a REST entity names, as the current user may see it.
package jetbrains.charisma.main

import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find

/** The entity with its stored entity, or null when there is none or the current user may not read it */
fun <T : DatabaseEntity> T.findSecuredOrNull(): T? =
    runCatching { find<T>() }.getOrNull()?.takeIf { isAccessible(it.xdEntity, Operation.READ, loggedInUser) }
