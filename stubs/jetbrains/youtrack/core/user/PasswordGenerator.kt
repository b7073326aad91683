// Stand-in for the host product's password generator.
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import java.security.SecureRandom
import java.util.Base64

object PasswordGenerator {
    fun generateFor(user: XdUser) {
        user.password = Base64.getEncoder().encodeToString(ByteArray(18).also { SecureRandom().nextBytes(it) })
    }
}
