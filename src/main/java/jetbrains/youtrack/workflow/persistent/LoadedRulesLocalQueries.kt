package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessActionRule
import kotlinx.dnq.query.asSequence
import java.util.Locale

/** The rule cache is the cache of loaded pluggable objects */
typealias LoadedRulesLocal = LoadedPluggableObjectsLocal

/** The loaded objects of the given class attached, enabled and applicable in the project */
internal inline fun <reified T> LoadedRulesLocal.getApplicableObjects(project: XdProject): List<T> =
    objectIsApplicable[project]?.values.orEmpty()
        .filter { it.isApplicable && it.isActivated }
        .mapNotNull { it.scriptingObject as? T }

/** The state machines applicable in the project, by the lower-case name of their field */
fun LoadedRulesLocal.getFieldToApplicableStateMachine(project: XdProject): Map<String, StateMachine> =
    getApplicableObjects<StateMachine>(project).associateBy { it.fieldName.lowercase(Locale.ROOT) }

/** The rule cache queries of projects */
fun XdProject.getFieldToApplicableStateMachine(): Map<String, StateMachine> = loadedRulesLocal.getFieldToApplicableStateMachine(this)

/** The action rules attached, enabled and applicable in the project */
fun XdProject.getAttachedApplicableActionRules(): List<StatelessActionRule> = loadedRulesLocal.getApplicableObjects(this)

/**
 * The action rules attached and enabled in the project other than the given one, which the checks of the given one
 * compare it with: the checks of these rules are not run, as they may compare them with the given one
 */
fun XdProject.getApplicableActionRulesTill(rule: Rule): List<StatelessActionRule> = pluginEntryConfigurations.asSequence()
    .filter { it.enabled }
    .mapNotNull { loadedRulesLocal.getPluggableObject(it.entry) as? StatelessActionRule }
    .filter { it != rule }
    .toList()
