// Stand-in for the host product's REST entity of user groups.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class UserGroup : DatabaseEntity() {
    override val xdEntity: XdUserGroup by entityDelegate()
}
