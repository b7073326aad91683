// Stand-in for the host product's tree of the XdOwnedField elements of bundles in commands, by name.
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.parser.EntityValueTreeKey

class OwnedFieldTreeKey : EntityValueTreeKey<XdOwnedField>(XdOwnedField, { it.name })
