// Stand-in for the host product's types of the scripting type system.
package jetbrains.charisma.persistence.customfields.meta

open class YType(val name: String)

class YClazz(name: String) : YType(name) {
    /** The plain property or link of the type with the given name */
    fun findField(name: String): YField? = jetbrains.exodus.query.metadata.EntityMetaData(this.name)
        .takeIf { it.getPropertyMetaData(name) != null || it.getAssociationEndMetaData(name) != null }?.let { YField(name, name) }
}
