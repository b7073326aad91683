// Stand-in for the host product's tree of the XdProjectVersion elements of bundles in commands, by name.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.parser.EntityValueTreeKey

class VersionTreeKey : EntityValueTreeKey<XdProjectVersion>(XdProjectVersion, { it.name })
