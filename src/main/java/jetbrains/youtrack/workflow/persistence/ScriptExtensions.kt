/*
 * Extension functions that link workflow scripts to projects through XdScriptUsage records and
 * expose the rules loaded for a project. Attach and detach never delete a usage. They find the
 * usage for the script and project through findUsage and set its enabled flag, and they create a
 * usage only when none exists. Package-level functions apply the per-script operation to each rule
 * in the package. Rule lookups and applicability checks delegate to loadedRulesLocal.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.model.StatelessRule
import jetbrains.youtrack.workflow.persistent.WorkflowRuleRunner
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal

import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * An existing usage is reused and re-enabled, so repeated attaches do not add more usages for the
 * same pair.
 */
fun XdScript.attach(project: XdProject): XdScriptUsage {
    val usage = findUsage(project)
    if (usage != null) {
        usage.enabled = true
        return usage
    }
    return XdScriptUsage.new(this, project)
}

/**
 * Returns null when the script has no usage for the project. Otherwise the record is kept with
 * enabled false, so a later attach or parameter lookup finds the same usage.
 */
fun XdScript.detach(project: XdProject): XdScriptUsage? {
    val usage = findUsage(project)
    if (usage != null) {
        usage.enabled = false
        return usage
    }
    return null
}

/**
 * Returns null when no usage exists for the project. A disabled usage still answers.
 */
fun XdScript.getParameter(project: XdProject, declaredName: String): XdScriptParameter? {
    return findUsage(project)?.getParameter(declaredName)
}

fun XdScript.setParameter(project: XdProject, declaredName: String, actualName: String): XdScriptParameter {
    // When no usage exists, one is created here, so a parameter can be set on a script that was
    // never attached.
    val usage = findUsage(project) ?: XdScriptUsage.new(this, project, false)
    return usage.setParameter(declaredName, actualName)
}

fun XdScript.isApplicableTo(project: XdProject): Boolean {
    return loadedRulesLocal.isApplicable(project, this)
}


fun XdScriptPackage.attach(project: XdProject): List<XdScriptUsage> {
    // Returns one usage per rule, in the order the rules are iterated.
    return this.rules.asIterable().map { it.attach(project) }
}

fun XdScriptPackage.detach(project: XdProject): List<XdScriptUsage> {
    // mapNotNull drops rules that had no usage, so the list can be shorter than the rules or
    // empty.
    return this.rules.asIterable().mapNotNull { it.detach(project) }
}

fun XdScriptPackage.isApplicableTo(project: XdProject): Boolean {
    // all is true on an empty sequence, so a package with no rules counts as applicable.
    return this.rules.asSequence().all { it.isApplicableTo(project) }
}

fun XdScript.getRule(): Rule? {
    // Any exception while loading is logged with the script name and turned into null, so callers
    // cannot tell a failing rule from a missing one.
    return try {
        loadedRulesLocal.getRule(this)
    } catch (e: Exception) {
        WorkflowRuleRunner.logger.warn("Can't load rule " + this.name, e)
        null
    }
}

fun XdProject.getRulesWithProblems(): Map<String, Iterable<ValidationProblem>> {
    return loadedRulesLocal.getProblemsForProject(this)
}

fun XdProject.getAttachedApplicableActionRules(): Iterable<StatelessActionRule> {
    return loadedRulesLocal.getApplicableActionRulesForProject(this, null)
}

/**
 * Same lookup as getAttachedApplicableActionRules, except rule is passed to loadedRulesLocal
 * instead of null.
 */
fun XdProject.getApplicableActionRulesTill(rule: Rule): Iterable<StatelessActionRule> {
    return loadedRulesLocal.getApplicableActionRulesForProject(this, rule)
}

fun XdProject.getAttachedApplicableOnChangeRules(): Iterable<StatelessRule> {
    return loadedRulesLocal.getApplicableOnChangeRulesForProject(this)
}

fun XdProject.getFieldToApplicableStateMachine(): Map<String, StateMachine> {
    return loadedRulesLocal.getFieldToApplicableStateMachine(this)
}

private fun XdScript.findUsage(project: XdProject): XdScriptUsage? {
    // Only the first match is taken. attach and setParameter create a usage only when this returns
    // null.
    return XdScriptUsage.query((XdScriptUsage::script eq this).and(XdScriptUsage::project eq project)).firstOrNull()
}
