/*
 * Carries out a parametrized action as an issue command, using the parsed field and the
 * user-supplied parameter. On execute it finds the actions that apply to the issue in its own
 * project and matches them by the field's action name. If no action matches, nothing runs.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.plugin.actionsProviders
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.Localization

class ParametrizedActionCommandExecutor(override val field: ParametrizedActionField, private val parameter: Any) : ICommandExecutor {
    override val debugDescription: String get() = this.field.action.name

    /**
     * The presentation is HTML: the localized send-action label, then the action name in a bold
     * span.
     */
    override val presentation: String
        get() = "${Localization.sendAction()} <span class=\"bold\">${this.field.action.name}</span>"

    override fun isTailCommand(): Boolean = false

    // Runs the first applicable action whose name matches the field's action
    override fun execute(issue: XdIssue){
        (actionsProviders.getApplicableActions(issue, issue.project).find { action -> action.name == this.field.action.name }
                ?.execute(issue, issue.project, parameter)
                )
    }
}
