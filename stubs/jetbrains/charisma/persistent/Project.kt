// Stand-in for the host product's REST entity of projects.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.assertAccessible
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.charisma.customfields.persistence.fields
import kotlinx.dnq.query.toList

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    override var name: String by string_required()
    var shortName: String? by string()

    override fun isAccessible() = xdEntity.isAccessible(Operation.READ, loggedInUser) || canUpdate()

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE, loggedInUser)

    fun assertUpdateSettingsAccess() = assertAccessible(canUpdate())

    /** The project's custom fields, bundle fields as bundle fields */
    val customFields: List<DatabaseEntity>
        get() = xdEntity.fields.toList().map { jetbrains.charisma.customfields.complex.common.projectFieldOf(it) }
}
