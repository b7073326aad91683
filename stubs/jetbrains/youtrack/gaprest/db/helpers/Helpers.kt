// Stand-in for the host product's REST delegates of links: children, parents and directed links of store entities.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.xdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

/** The children of the entity: the store entities its link holds that the child class wraps */
fun <P : DatabaseEntity, C : DatabaseEntity> P.child_many(childClass: Class<C>, parent: KProperty1<C, *>): PropertyDelegate<P, Collection<C>> =
    PropertyDelegate({ owner, _ ->
        val links = XdModel.linksTo(owner.entity.type, childClass.kotlin.xdEntityType)
        links.flatMap { owner.entity.getLinks(it) }.distinct().map { XodusDatabase.wrap(childClass, it) }
    })

/** The entity a link of the given name points at */
fun <T : DatabaseEntity, V : DatabaseEntity> T.directed(targetClass: Class<V>) = DirectedLink<T, V>(targetClass)

class DirectedLink<T : DatabaseEntity, V : DatabaseEntity>(private val targetClass: Class<V>) {
    fun by(linkName: String): PropertyDelegate<T, V?> = PropertyDelegate(
        { owner, _ -> owner.entity.getLink(linkName)?.let { XodusDatabase.wrap(targetClass, it) } },
        { owner, _, value -> owner.entity.setLink(linkName, value?.find<V>()?.entity) })
}

/** A collection of entities the owner keeps in its own way */
fun <T : DatabaseEntity, V : DatabaseEntity> T.directed_collection(
    elementClass: Class<V>, collection: (T, String, Class<out V>?) -> DatabaseEntities<V>
): PropertyDelegate<T, Collection<V>> = PropertyDelegate({ owner, property -> collection(owner, property.name, elementClass) })

/** The parent of a child: the entity the child links to that the parent class wraps */
fun <P : DatabaseEntity> DatabaseEntity.parent_many_wrapper(parentClass: Class<P>, children: KProperty1<P, *>): P? =
    XdModel.linksTo(entity.type, parentClass.kotlin.xdEntityType).firstNotNullOfOrNull { entity.getLink(it) }?.let { XodusDatabase.wrap(parentClass, it) }

fun DatabaseEntity.getQueryEngine() = jetbrains.exodus.query.QueryEngine
