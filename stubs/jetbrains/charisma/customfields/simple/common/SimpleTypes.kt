// Stand-in for the host product's simple custom field types.
package jetbrains.charisma.customfields.simple.common

/** A custom field type, named like the prototypes' type names */
class SimpleCustomFieldType(val name: String)

fun getTextFieldType() = SimpleCustomFieldType("text")

val dateFieldType = SimpleCustomFieldType("date")
