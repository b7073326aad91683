/*
 * Supplies a "security" logger and formats script usages as bracketed project names, or a
 * placeholder when empty.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.charisma.main.isEmpty
import mu.NamedKLogging

internal val securityLogging = NamedKLogging("security")

internal fun Iterable<XdScriptUsage>.getProjectsString() = if (isEmpty()) "<no projects>" else "[${joinToString { it.project.name }}]"
