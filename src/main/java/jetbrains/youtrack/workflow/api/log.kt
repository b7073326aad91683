package jetbrains.youtrack.workflow.api

import mu.KLogging

/**
 * Package-wide logger; internal keeps it out of the workflow API surface.
 */
internal object log : KLogging()
