// Stand-in for the host product's users.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdUser>("User") {
        fun findByLogin(login: String): XdUser? = filter { it.login eq login }.firstOrNull()

        fun findUser(login: String): XdUser? = findByLogin(login)
    }

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    var password by xdStringProp()
    /** Names of the permissions granted to the user, comma-separated */
    var permissions by xdStringProp()

    val permissionNames: Set<String> get() = permissions.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    fun hasPermission(permission: jetbrains.youtrack.core.security.Permission): Boolean =
        jetbrains.youtrack.core.security.security.hasPermission(this, permission)

    val visibleNameWithEmail: String get() = fullName.orEmpty().ifEmpty { login } + (email?.let { " <$it>" } ?: "")
}

/** A user that holds every permission */
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdLegacyEntityType<XdSuperUser>("SuperUser") {
        fun doInit(user: XdSuperUser) {
            user.fullName = user.javaClass.simpleName.removePrefix("Xd")
        }
    }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdUserGroup>("UserGroup") {
        fun find(name: String): XdUserGroup? = filter { it.name eq name }.firstOrNull()

        fun new(name: String): XdUserGroup = new { this.name = name }
    }

    var name by xdRequiredStringProp()
    val users by kotlinx.dnq.xdLink0_N(XdUser)
}
