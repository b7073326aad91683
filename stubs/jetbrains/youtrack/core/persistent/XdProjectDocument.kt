// Stand-in for the host product's project documents (issues and articles).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1

abstract class XdProjectDocument(entity: Entity) : XdEntity(entity) {
    var project by xdLink1(XdProject)
    var deleted by xdBooleanProp()
    abstract val idReadable: String
}
