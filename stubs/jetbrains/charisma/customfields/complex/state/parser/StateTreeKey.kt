// Stand-in for the host product's tree of the XdState elements of bundles in commands, by name.
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.parser.EntityValueTreeKey

class StateTreeKey : EntityValueTreeKey<XdState>(XdState, { it.name })
