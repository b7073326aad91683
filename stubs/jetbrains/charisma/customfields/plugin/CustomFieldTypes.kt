// Stand-in for the host product's custom field types: a prototype's type name with its cardinality, the type of its values,
// and the manager that lists the types.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType

open class XdCustomFieldType<T>(val typeName: String, val isMultiValue: Boolean) {
    val name: String get() = if (typeName in XdCustomFieldPrototype.BUNDLE_TYPES) "$typeName[${if (isMultiValue) "*" else "1"}]" else typeName

    /** The scripting type of the values: an entity type for bundle types, the primitive type name otherwise */
    val valueType: String get() = when (typeName) {
        "user" -> "User"
        "group" -> "UserGroup"
        in XdCustomFieldPrototype.BUNDLE_TYPES -> XdCustomFieldPrototype.valueTypeOf(typeName).entityType
        else -> mapOf("integer" to "int", "date" to "instant")[typeName] ?: typeName
    }

    val namePresentation: String get() = name

    fun findOrCreatePrototype(name: String): XdCustomFieldPrototype =
        XdCustomFieldPrototype.findPrototype(name) ?: XdCustomFieldPrototype.create(name, typeName, isMultiValue)

    override fun equals(other: Any?) = other is XdCustomFieldType<*> && other.name == name
    override fun hashCode() = name.hashCode()
}

object customFieldTypesManager {
    val types: List<XdCustomFieldType<*>>
        get() = XdCustomFieldPrototype.BUNDLE_TYPES.flatMap { listOf(XdCustomFieldType<Any>(it, false), XdCustomFieldType<Any>(it, true)) } +
            listOf("string", "text", "integer", "float", "date", "dateTime", "period").map { SimpleCustomFieldType(it) }

    fun typeOf(prototype: XdCustomFieldPrototype): XdCustomFieldType<*> =
        types.first { it.typeName == prototype.typeName && (it is SimpleCustomFieldType || it.isMultiValue == prototype.isMultiValue) }
}
