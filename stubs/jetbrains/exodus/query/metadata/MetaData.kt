// Stand-in for the host product's entity model metadata: an entity type and its links by name.
package jetbrains.exodus.query.metadata

class EntityMetaData(val type: String) {
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData = AssociationEndMetaData(name)
}

/** A link of an entity type, by its name */
class AssociationEndMetaData(val name: String)
