// Stand-in for the host product's trees of projects in commands, by name and by short name.
package jetbrains.charisma.persistent.project

import jetbrains.charisma.parser.EntityValueTreeKey
import jetbrains.youtrack.core.persistent.issue.XdProject

val projectTreeKey = EntityValueTreeKey(XdProject) { it.name }

val projectShortNameTreeKey = EntityValueTreeKey(XdProject) { it.shortName }
