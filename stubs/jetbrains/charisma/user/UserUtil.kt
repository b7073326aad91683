// Stand-in for the host product's import of users by login.
package jetbrains.charisma.user

import jetbrains.youtrack.core.persistent.user.XdUser

object UserUtil {
    fun findOrCreateAndImport(login: String, email: String, password: String, fullName: String): XdUser =
        XdUser.findByLogin(login) ?: XdUser.new {
            this.login = login
            this.email = email.ifEmpty { null }
            this.password = password
            this.fullName = fullName
        }
}
