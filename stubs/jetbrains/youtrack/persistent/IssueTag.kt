// Stand-in for the host product's issue tags.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdIssueTag>("IssueTag") {
        /** The user's tag of the given name, made if the user has none */
        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? =
            all().asSequence().firstOrNull { it.name == name && it.owner == owner } ?: new { this.name = name; this.owner = owner }
    }

    var name by xdRequiredStringProp()
    var owner by kotlinx.dnq.xdLink0_1(XdUser)
    /** Every user sees the tag */
    var visibleToAll by kotlinx.dnq.xdBooleanProp()

    fun shareWithAll() {
        visibleToAll = true
    }
}
