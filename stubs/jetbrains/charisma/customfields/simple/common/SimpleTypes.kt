// Stand-in for the host product's simple custom field types.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.plugin.XdCustomFieldType

/** A custom field type, named like the prototypes' type names */
class SimpleCustomFieldType(name: String) : XdCustomFieldType<Any?>(name, false)

fun getTextFieldType() = SimpleCustomFieldType("text")

val dateFieldType = SimpleCustomFieldType("date")
