// Stand-in for the host product's tree of the XdEnumField elements of bundles in commands, by name.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.parser.EntityValueTreeKey

class EnumTreeKey : EntityValueTreeKey<XdEnumField>(XdEnumField, { it.name })
