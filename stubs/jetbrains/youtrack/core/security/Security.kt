// Stand-in for the host product's security: the user a thread acts as, and permissions. The root user and
// super users (such as the workflow user) hold every permission; another user holds the permissions named in
// its `permissions` property, in every project or (as `NAME:SHORT`) in one project.
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** Entities of a class so marked are readable and writable by anyone */
annotation class AllowAllSecurity

enum class Operation { READ, UPDATE, DELETE }

enum class Permission {
    READ_PROJECT, UPDATE_PROJECT, READ_ISSUE, UPDATE_ISSUE, CREATE_ISSUE, ADMIN_READ_APP, ADMIN_UPDATE_APP,
    CREATE_USER, CREATE_USERGROUP, CREATE_WATCH_FOLDER, SHARE_WATCH_FOLDER
}

object principalManager {
    private val current = ThreadLocal<XdUser?>()
    private val temporary = ThreadLocal<ArrayDeque<XdUser?>>()

    val user: XdUser? get() = current.get()

    fun <T> runAs(user: XdUser?, block: () -> T): T {
        val previous = current.get()
        current.set(user)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    /** Acts as the user until unset */
    fun setTemporaryServerPrincipal(user: XdUser) {
        (temporary.get() ?: ArrayDeque<XdUser?>().also { temporary.set(it) }).addLast(current.get())
        current.set(user)
    }

    fun setTemporaryServerPrincipal(user: Entity) = setTemporaryServerPrincipal(user.toXd<XdUser>())

    fun unsetTemporaryServerPrincipal() {
        current.set(temporary.get()?.removeLastOrNull())
    }
}

val xdLoggedInUserOrNull: XdUser? get() = principalManager.user

val loggedInUserOrNull: XdUser? get() = principalManager.user

val loggedInUser: XdUser get() = principalManager.user ?: security.rootUser

object security {
    val rootUser: XdUser get() = XdUser.findByLogin("root") ?: error("No root user")
    val root: Entity get() = rootUser.entity

    /** The permission in every project, or in some project (`NAME:SHORT` grants it in the project SHORT only) */
    fun hasPermission(user: XdUser?, permission: Permission): Boolean =
        hasPermission(user, permission, null) || user != null && user.permissionNames.any { it.startsWith("${permission.name}:") }

    fun hasPermission(user: XdUser?, permission: Permission, project: XdProject?): Boolean =
        user != null && (user is XdSuperUser || user.login == "root" || permission.name in user.permissionNames ||
            project != null && "${permission.name}:${project.shortName}" in user.permissionNames)
}

internal val Operation.permission get() = if (this == Operation.READ) Permission.READ_PROJECT else Permission.UPDATE_PROJECT


fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser?): Boolean =
    entity.javaClass.isAnnotationPresent(AllowAllSecurity::class.java) || security.hasPermission(user, operation.permission)

@JvmName("isEntityAccessible")
fun XdEntity.isAccessible(operation: Operation, user: XdUser?): Boolean = isAccessible(this, operation, user)

fun <T : XdEntity> Iterable<T>.filterReadAccessible(): List<T> = filter { isAccessible(it, Operation.READ, loggedInUser) }
