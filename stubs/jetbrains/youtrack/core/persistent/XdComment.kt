// Stand-in for the host product's comments of project documents.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

abstract class XdComment(entity: Entity) : XdEntity(entity) {
    var text by xdStringProp()
    var author by xdLink0_1(XdUser)
    var deleted by xdBooleanProp()
    abstract val container: XdProjectDocument
}
