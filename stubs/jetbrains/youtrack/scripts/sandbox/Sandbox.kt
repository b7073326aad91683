// Stand-in for the host product's script sandbox: evaluation parameters, the script logger and message formatting.
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import mu.KotlinLogging

/** What a script's evaluation is parametrized with */
interface EvalParams

class SimpleEvalParams : EvalParams

/** Evaluation parameters taken from an app's configuration in a project */
class PersistentEvalParamsAdapter(val configuration: XdProjectPluginConfiguration?) : EvalParams

/** The log of one script */
class Logger(name: String, clazz: Class<*>) {
    private val logger = KotlinLogging.logger("scripts.$name")

    fun info(message: Any?) = logger.info { message.toString() }
    fun warn(message: Any?) = logger.warn { message.toString() }
    fun error(message: Any?) = logger.error { message.toString() }
    fun debug(message: Any?) = logger.debug { message.toString() }
}

object ScriptsLocalizer {
    /** The message with {0}, {1}, ... replaced by the parameters */
    fun getMessage(message: String, params: List<Any?>): String =
        params.foldIndexed(message) { i, text, param -> text.replace("{$i}", param.toString()) }
}
