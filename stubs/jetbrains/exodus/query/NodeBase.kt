// Stand-in for the host product's query tree nodes, evaluated on each entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

open class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) =
        if (value == null) entity.getProperty(name) == null && entity.getLink(name) == null else entity.getProperty(name) == value
}

open class LinkEqual(val name: String, val to: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = if (to == null) entity.getLink(name) == null else entity.getLinks(name).any { it == to }
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

/** The query engine of the store: queries run in memory here */
object QueryEngine

class UnaryNot(val child: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !child.matches(entity)
}

class PropertyNotNull(val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) != null
}

/** Entities with a link to an entity of the given type that matches the decorated node */
class LinksEqualDecorator(val linkName: String, val decorated: NodeBase, val linkEntityName: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(linkName).any { it.type == linkEntityName && decorated.matches(it) }
}
