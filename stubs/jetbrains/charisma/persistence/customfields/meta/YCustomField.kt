// Stand-in for the host product's custom fields and link types as the scripting type system knows them.
package jetbrains.charisma.persistence.customfields.meta

/** A custom field: its name, localized name, value type and the id of its prototype */
data class YCustomField(val name: String, val localizedName: String?, val typeName: String, val id: String)

/** A type of issue links: its name and the names of its two directions */
data class YLinkType(val name: String, val sourceToTarget: String, val targetToSource: String)
