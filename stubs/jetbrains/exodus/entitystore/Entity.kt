// Stand-in for the host product's entity store API (Entity, EntityId): plain in-memory entities.
package jetbrains.exodus.entitystore

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun toString() = "$typeId-$localId"

    companion object {
        fun parse(id: String): PersistentEntityId? = id.split('-').takeIf { it.size == 2 }?.let {
            val typeId = it[0].toIntOrNull() ?: return null
            val localId = it[1].toLongOrNull() ?: return null
            PersistentEntityId(typeId, localId)
        }
    }
}

interface Entity : Comparable<Entity> {
    val id: EntityId
    val type: String
    fun toIdString(): String = id.toString()
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String)
    /** A binary blob: the file's bytes, kept as a Base64 string blob */
    fun setBlob(name: String, file: java.io.File) = setBlobString(name, java.util.Base64.getEncoder().encodeToString(file.readBytes()))
    /**
     * Here a blob is Base64 text kept as the string blob of the same name, so getBlobString on a
     * setBlob value returns that text; Xodus keeps binary blobs apart from string blobs.
     */
    fun getBlob(name: String): java.io.InputStream? = getBlobString(name)?.let { java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(it)) }
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?): Boolean
    fun addLink(name: String, target: Entity): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun deleteLinks(name: String)
    fun getLinks(name: String): Iterable<Entity>
    fun delete(): Boolean
    override fun compareTo(other: Entity) = id.compareTo(other.id)
}
