// Stand-in for the host product's REST entity of users.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    val login: String get() = xdEntity.login
}
