// Stand-in for the host product's entity model metadata: an entity type and its links by name.
package jetbrains.exodus.query.metadata

class EntityMetaData(val type: String) {
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData = AssociationEndMetaData(name, type)
}

/** A link of an entity type, by its name; the other end is the type of the entities it links to */
class AssociationEndMetaData(val name: String, private val sourceType: String) {
    val oppositeEntityMetaData: EntityMetaData
        get() = EntityMetaData(kotlinx.dnq.XdModel.linkTarget(sourceType, name)?.entityType ?: error("No link $name of $sourceType"))
}
