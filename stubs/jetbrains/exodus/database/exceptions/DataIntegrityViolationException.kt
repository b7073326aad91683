// Stand-in for the host product's constraint violation of the entity store.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String, val entity: Entity? = null, val propertyName: String? = null) : RuntimeException(message)
