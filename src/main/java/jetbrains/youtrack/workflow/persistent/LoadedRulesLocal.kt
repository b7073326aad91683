/*
 * Loads workflow rules from stored scripts and keeps a per-thread map from script to rule.
 * loadMpsRule parses a script body and copies the rule's name onto the script, except during GET
 * requests. It then links the rule back to its script and turns any failure into a logged,
 * localized exception. clearRulesAssociatedWithTransaction empties the per-thread map, and
 * popRuleFromTransaction takes entries out of it.
 */
package jetbrains.youtrack.workflow.persistent

import javax.servlet.http.HttpServletRequest
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.ext.loadMpsRule
import jetbrains.youtrack.workflow.model.Rule
import webr.framework.controller.BaseApplication

/**
 * Drops the calling thread's map, so the next access on this thread starts with a fresh empty map
 * from the initializer.
 */
fun clearRulesAssociatedWithTransaction() {
    currentlyProcessedRules.remove()
}

internal fun loadMpsRule(script: XdScript): Rule {
    // Computed before the try so the catch can still name the script in its message.
    val fqName = script.fullName.toString()
    try {
        val scriptBody = script.script ?: throw IllegalArgumentException("Script body is empty")
        val rule = loadMpsRule(scriptBody, fqName)
        // The script name is not updated while a GET request is being processed
        if (BaseApplication.isInsideRequestProcessing()) {
            val request: HttpServletRequest = BaseApplication.getRequest()
            if (!request.method.equals("GET", ignoreCase = true)) {
                script.name = rule.name
            }
        } else {
            script.name = rule.name
        }
        rule.owner = script
        return rule
    } catch (e: Exception) {
        val cause = LocalizationObject("WorkflowRule.Error_while_loading_script_for_rule_{0}_{1}", arrayOf<Any?>(fqName, e.message))
        LoadedRulesLocal.logger.error(cause.defaultMessage, e)
        throw LocalizedLogicException(cause, e)
    }
}

private val currentlyProcessedRules = ThreadLocal.withInitial {
    mutableMapOf<XdScript, Rule>()
}

/**
 * Removes the entry as it returns it, so a second pop for the same script throws
 * IllegalStateException.
 */
private fun popRuleFromTransaction(script: XdScript): Rule =
        currentlyProcessedRules.get().remove(script)
                ?: throw IllegalStateException("Rule ${script.fullName} is not being processed in the current transaction")

internal val predefinedActionRuleNames = setOf("@jetbrains/youtrack-workflow-clone-issue/clone",
        "@jetbrains/youtrack-workflow-clone-issue/clone-to-draft")

internal val ignoredPackages = setOf("@jetbrains/youtrack-scripting-api",
        "@jetbrains/kotlin",
        "@jetbrains/kotlin-workflow-api",
        "@jetbrains/youtrack-import-plugin",
        "@jetbrains/youtrack-jira-client")
