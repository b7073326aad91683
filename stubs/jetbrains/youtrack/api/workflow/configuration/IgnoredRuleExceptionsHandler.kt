// Stand-in for the host product's switch that logs rule errors instead of failing the transaction; off here.
package jetbrains.youtrack.api.workflow.configuration

import kotlinx.dnq.XdEntity

interface IgnoredRuleExceptionsHandler {
    fun handle(target: XdEntity, ruleFullName: String, exception: Throwable)

    companion object {
        fun areRuntimeErrorsIgnored(): Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.workflow.ignoreRuntimeErrors")
    }
}

object ignoredRuleExceptionsHandlers : IgnoredRuleExceptionsHandler {
    private val logger = mu.KotlinLogging.logger {}

    override fun handle(target: XdEntity, ruleFullName: String, exception: Throwable) =
        logger.warn(exception) { "Ignored error of rule $ruleFullName on $target" }
}
