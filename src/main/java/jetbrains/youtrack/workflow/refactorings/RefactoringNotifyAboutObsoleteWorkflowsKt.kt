/*
 * Builds admin page addresses from the configured notification base URL, dropping one trailing
 * slash. A null base URL leaves a path that starts at "/admin".
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * Uses the project's shortName in the path and opens the workflow tab.
 */
internal val XdProject.url: String
    get() = "${xdNotificationsConfig.baseUrl?.removeSuffix("/").orEmpty()}/admin/editProject/${this.shortName}?tab=workflow"

internal val workflowsUrl: String
    get() = "${xdNotificationsConfig.baseUrl?.removeSuffix("/").orEmpty()}/admin/workflows"
