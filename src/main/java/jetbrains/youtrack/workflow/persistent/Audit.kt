/*
 * Shares one logger named "security" for the package's audit records.
 */
package jetbrains.youtrack.workflow.persistent

import mu.NamedKLogging

internal val securityLogging = NamedKLogging("security")
