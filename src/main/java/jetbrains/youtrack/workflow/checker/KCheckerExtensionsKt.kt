/*
 * Checks workflow rules against projects and finds which rules a pending change would break. A
 * rule is checked by building a WorkflowChecker for it. A script whose rule fails to load yields
 * one ParseErrorProblem instead. getBrokenRulesForChange runs inside a new transaction on the
 * transient store. It compares the recorded problem map taken before the change with a fresh check
 * of every project script taken after it. The change is reverted before the result is returned.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.wrappers.getValueResolveUtil
import jetbrains.youtrack.workflow.checker.problem.ParseErrorProblem
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistence.getRule
import jetbrains.youtrack.workflow.persistence.getRulesWithProblems
import jetbrains.youtrack.workflow.persistence.getScripts
import jetbrains.youtrack.workflow.persistence.isApplicableTo
import jetbrains.youtrack.workflow.persistent.getLoadedRulesLocal

fun XdScriptPackage.hasBrokenRules(project: XdProject): Boolean =
        !this.isApplicableTo(project)

/**
 * Re-checks every script of the project directly instead of reading the recorded problem map. This
 * makes it see the effect of the change made in the same transaction.
 */
private fun getWorkflowRulesWithProblemsIgnoreCache(project: XdProject): List<XdScript> =
        project.getScripts()
                .filter {
                    val rule = it.getRule()
                    rule?.checkRule(project).isNotEmpty()
                }

/**
 * Reads the recorded problem map, whose keys are script full names. Entries with no problems are
 * dropped, and so are names that no longer resolve to a script.
 */
private fun getWorkflowRulesWithProblems(project: XdProject): Iterable<XdScript> =
        project.getRulesWithProblems()
                .filter { it.value.isNotEmpty() }
                .keys.map { XdScript.findByFullName(it) }.filterNotNull()

/**
 * @return rules that get new problems after [change]; the change is reverted afterwards
 */
fun Iterable<XdProject>.getBrokenRulesForChange(change: () -> Unit): Iterable<XdScript> {
    return DnqUtils.getTransientStore().transactional(isNew = true) {
        // The snapshot is taken before the change runs, so that rules which were already broken
        // are not blamed on it.
        val existingProblems = this.flatMap(::getWorkflowRulesWithProblems).distinct()

        change.invoke()

        val brokenRules = this.flatMap(::getWorkflowRulesWithProblemsIgnoreCache).distinct()

        // Returns only rules that had no recorded problems before. For example, if A was broken
        // before and A and B are broken after, the result is [B]. revert() undoes the change
        // within this transaction once the result is computed.
        brokenRules.minus(existingProblems).also {
            revert()
        }
    }
}

fun XdScript.checkRule(project: XdProject): Iterable<ValidationProblem> {
    // A loading failure is returned as a problem rather than thrown, so callers always get an
    // iterable of problems.
    val rule = try {
        getLoadedRulesLocal().getRule(this)
    } catch (e: Exception) {
        return listOf(ParseErrorProblem(e))
    }
    return rule.checkRule(project)
}

fun Rule.checkRule(project: XdProject): Iterable<ValidationProblem> {
    return WorkflowChecker(this, project, getValueResolveUtil()).check()
}

/**
 * A null rule counts as valid.
 */
fun Rule?.isValid(project: XdProject): Boolean {
    return if (this != null) this.checkRule(project).isEmpty()
    else true
}
