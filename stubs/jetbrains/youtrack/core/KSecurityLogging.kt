// Stand-in for the host product's KSecurityLogging: a companion base that gives a class the security log.
package jetbrains.youtrack.core

import mu.KotlinLogging

open class KSecurityLogging {
    val securityLogger = KotlinLogging.logger("security")
}
