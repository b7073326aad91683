// Stand-in for the host product's scripting helpers on entity types.
package jetbrains.youtrack.scripts.extensions

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/** The entity of the type with the given name */
fun <T : XdEntity> XdEntityType<T>.findByName(name: String): T? = filter { it.entity.getProperty("name") eq name }.firstOrNull()
