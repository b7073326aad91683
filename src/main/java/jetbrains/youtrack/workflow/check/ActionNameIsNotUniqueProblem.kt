/*
 * Reports a global validation problem naming an action rule whose event name another action rule
 * already uses.
 */
package jetbrains.youtrack.workflow.check

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.StatelessActionRule

class ActionNameIsNotUniqueProblem(private val conflictingRule: StatelessActionRule) : ValidationProblem() {
    override val message: String = localizer.localizedMsg("ActionNameIsNotUniqueProblem.Action_rule_cant_have_same_event_name_as_another_action_rule_{0}", conflictingRule.fqName)

    /**
     * The key is built from the conflicting rule's name, so a rule named "x" gives "action_x".
     */
    override val problemKey: String get() = "action_${conflictingRule.name}"

    override val global: Boolean get() = true
}
