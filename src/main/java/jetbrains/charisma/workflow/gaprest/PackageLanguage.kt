/*
 * Exposes the persisted package language enum as a resource, with its backing entity resolved
 * through entityDelegate.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage

class PackageLanguage : EnumXdEntity() {
    override val xdEntity by entityDelegate<XdPackageLanguage>()
}
