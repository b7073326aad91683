// Stand-in for the host product's issue tags.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdIssueTag>("IssueTag")

    var name by xdRequiredStringProp()
}
