// Stand-in for the host product's log of scripts.
package jetbrains.youtrack.scripts.log

import mu.KotlinLogging

val scriptsLogger = KotlinLogging.logger("scripts")
