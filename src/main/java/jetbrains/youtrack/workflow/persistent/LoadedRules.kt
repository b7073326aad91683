/*
 * Turns workflow script entities into Rule objects. Unmodified predefined scripts are cached in a
 * concurrent map, while all other scripts are reloaded on every call. Each load sets a scripting
 * context, chooses the MPS or JavaScript loader, and maps a null result to NotARule.
 * loadRuleAndAssociateWithTransaction then records the result in currentlyProcessedRules under its
 * script.
 */
package jetbrains.youtrack.workflow.persistent

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.scripts.model.ScriptLoadingContext
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.Rule

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Loads rules from rule entities
 */
@Service
class LoadedRules {
    @Autowired
    lateinit var workflowRuleRunner: WorkflowRuleRunner

    /**
     * Keys are script full names. Names listed in predefinedActionRuleNames also get the
     * application locale appended, so each locale caches its own copy. Nothing here removes
     * entries.
     */
    private val rules = ConcurrentHashMap<String, Rule>() // with predefined entityFqName -> rule

    private fun getPredefinedRule(xdScript: XdScript): Rule? {
        if (!xdScript.isPredefinedUnmodified) {
            return null
        }
        val fullName = xdScript.fullName.toString()
        val fqn = if (predefinedActionRuleNames.contains(fullName)) fullName + xdApplicationMetaData.locale else fullName
        // Under concurrent calls the loader may run more than once for one key, but only one
        // stored rule is returned. Failures are cached as ErroneousRule, because rethrowErrors is
        // false.
        return rules.getOrPut(fqn) {
            defineTypeAndLoadRule(xdScript, false)
        }
    }

    internal fun loadRule(script: XdScript): Rule {
        return getPredefinedRule(script) ?: run {
            doLoadRule(script)
        }
    }

    /**
     * Non-predefined scripts load in the server locale, and their exceptions reach the caller.
     */
    private fun doLoadRule(ruleEntity: XdScript) = localizer.doInServerLocale { defineTypeAndLoadRule(ruleEntity, true) }

    private fun defineTypeAndLoadRule(script: XdScript, rethrowErrors: Boolean): Rule {
        // The finally block removes this context, even when loading throws.
        scriptingContextHolder.set(ScriptLoadingContext())
        try {
            return try {
                // A null from either loader becomes a NotARule named by the script's full name.
                if (script.workflow.isMpsPackage) {
                    loadMpsRule(script)
                } else {
                    loadJsRule(script)
                }
                ?: NotARule(script.fullName.toString())
            } catch (e: Exception) {
                if (rethrowErrors) {
                    throw e
                }
                ErroneousRule(e, script.fullName.toString())
            }
        } finally {
            scriptingContextHolder.remove()
        }
    }

    private fun loadJsRule(script: XdScript): Rule? {
        if (ignoredPackages.contains(script.workflow.name)) {
            return null
        }
        val scriptBody = script.script
        if (scriptBody == null || scriptBody.isBlank())
            return null
        // A null evaluation yields NotARule, and any export other than a Rule raises
        // LocalizedLogicException.
        val result = workflowRuleRunner.evaluate(script) ?: return null
        return when (result) {
            is Rule ->
                result.also { it.owner = script }
            else ->
                throw LocalizedLogicException(LocalizationObject("LoadedRules.Script_{0}_exports_object_of_incorrect_type_under_name_rule", arrayOf(script.fullName)))
        }
    }

    internal fun loadRuleAndAssociateWithTransaction(script: XdScript) {
        val loaded = loadRule(script)

        LoadedRulesLocal.logger.info { "Loaded rule ${loaded.fqName}" }
        // Replaces any rule already recorded for the same script.
        currentlyProcessedRules.get()[script] = loaded
    }
}
