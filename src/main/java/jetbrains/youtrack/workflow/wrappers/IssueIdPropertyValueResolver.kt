/*
 * Resolves the scripting property for an issue's readable id. The value is read-only: setting it
 * throws, and write access is refused. A change is reported only when the issue's project link
 * changed. In that case the old value is rebuilt from the old project and the old number in the
 * project.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getOldLinkValue
import kotlinx.dnq.util.getOldPrimitiveValue

open class IssueIdPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, val xdProject: XdProject?, propertyName: String) : SimplePropertyValueResolver(iterableWrapperFactory, propertyName, "string") {

    override fun get(entity: Entity): String {
        return (entity.toXd<XdIssue>()).idReadable
    }

    override fun set(entity: Entity, value: Any?) {
        // Any assignment from a script fails with a localized error naming the property.
        throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, propertyName))
    }

    /**
     * Every issue has an id, so presence is unconditional.
     */
    override fun has(entity: Entity): Boolean {
        return true
    }


    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        // Writes are always refused. A null user yields false. Otherwise this is the issue's READ
        // check for that user.
        return !write && user?.toXd<XdUser>()?.let { entity.toXd<XdIssue>().isAccessible(Operation.READ, it) } ?: false
    }

    override fun isChanged(entity: TransientEntity): Boolean {
        // Only a project change counts, because moving an issue is what changes its readable id.
        return entity.hasChanges("project")
    }

    override fun getOldValue(entity: TransientEntity): Any? {
        val issue = entity.toXd<XdIssue>()
        // Example: an old project with short name ABC and an old numberInProject of 12 gives the
        // old id ABC-12.
        val oldProject = issue.getOldLinkValue("project")?.toXd<XdProject>()
        // Without an old project link there is nothing to rebuild, so the result is null.
        return if (oldProject != null) {
            "${oldProject.shortName}-${issue.getOldPrimitiveValue("numberInProject")}"
        } else {
            null
        }
    }

}
