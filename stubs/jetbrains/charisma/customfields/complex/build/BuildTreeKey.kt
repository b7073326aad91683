// Stand-in for the host product's tree of the XdBuild elements of bundles in commands, by name.
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.parser.EntityValueTreeKey

class BuildTreeKey : EntityValueTreeKey<XdBuild>(XdBuild, { it.name })
