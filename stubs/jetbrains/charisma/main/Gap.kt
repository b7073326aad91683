// Stand-in for the host product's REST helpers of the main module.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

/** The store entity of a REST entity, typed */
fun <T : XdEntity> DatabaseEntity.entityDelegate() = ReadOnlyProperty<DatabaseEntity, T> { thisRef, _ -> thisRef.entity.toXd() }

/** The store the REST resources read: the one store here */
object gapStoreProvider
