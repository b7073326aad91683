// Stand-in for the host product's primitive types and type references of the scripting type system.
package jetbrains.charisma.persistence.customfields.meta

class YPrimitiveType(name: String) : YType(name) {
    companion object {
        fun getPrimitiveTypeName(name: String): String = jetbrains.youtrack.scripts.meta.YPrimitiveType.getPrimitiveTypeName(name)

        @JvmName("getPrimitiveTypeNameOrNull")
        fun getPrimitiveTypeName(name: String?): String? = name?.let { getPrimitiveTypeName(it) }
    }
}

enum class YCardinality(val isMultiple: Boolean) { ONE(false), MANY(true) }

/** A type as a property declares it: the type and how many values */
class YTypeReference(val type: YType, val cardinality: YCardinality)

/** A field of a type, with the name the store keeps it under */
class YField(val name: String, val dbName: String)
