// Stand-in for the host product's script metrics: a log line per on-schedule run.
package jetbrains.youtrack.scripts.metrics

import jetbrains.youtrack.core.app.ScriptFullName
import mu.KotlinLogging

object onScheduleFullScriptTelemetry {
    private val logger = KotlinLogging.logger("scripts.telemetry")

    fun track(fullName: ScriptFullName, type: String, durationMillis: Long, started: Long) {
        logger.debug { "$type $fullName started at $started took $durationMillis ms" }
    }
}
