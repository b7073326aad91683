/*
 * Turns an event into a command executor that runs last: executing on an issue just passes it to
 * the subclass's handleEvent. The user-facing presentation and the debug text both come from the
 * event's name.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.Event

abstract class EventCommandExecutor(private val _field: IField?, val event: Event) : ICommandExecutor {

    override fun execute(issue: XdIssue) {
        handleEvent(issue)
    }

    protected abstract fun handleEvent(issue: XdIssue)

    override val presentation: String get() {
        return "${Localization.sendAction()} <span class=\"bold\">" + event.name + "</span>"
    }

    override val debugDescription: String get() {
        return event.name
    }

    override fun isTailCommand() = true

    /**
     * Returns the field given at construction, which may be null.
     */
    override val field get() = _field
}
