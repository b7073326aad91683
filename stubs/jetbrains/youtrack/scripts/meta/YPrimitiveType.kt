// Stand-in for the host product's primitive types of the scripting type system.
package jetbrains.youtrack.scripts.meta

import org.joda.time.Period

object YPrimitiveType {
    private val types = linkedMapOf(
        "string" to String::class.java, "text" to String::class.java, "int" to Int::class.javaObjectType,
        "integer" to Int::class.javaObjectType, "float" to Double::class.javaObjectType, "long" to Long::class.javaObjectType,
        "instant" to Long::class.javaObjectType, "dateTime" to Long::class.javaObjectType, "period" to Period::class.java,
        "boolean" to Boolean::class.javaObjectType
    )

    fun getPrimitiveTypes(): Set<String> = types.keys

    fun getPrimitiveTypeName(name: String): String = if (name == "integer") "int" else name

    /** The scripting name of a Java value's type */
    fun getRespectivePrimitiveTypeName(javaClass: Class<*>): String? = when {
        String::class.java.isAssignableFrom(javaClass) -> "string"
        Period::class.java.isAssignableFrom(javaClass) -> "period"
        javaClass == Long::class.javaObjectType -> "long"
        javaClass == Int::class.javaObjectType -> "int"
        javaClass == Double::class.javaObjectType || javaClass == Float::class.javaObjectType -> "float"
        else -> null
    }
}
