/*
 * Makes an event a parsed field value that can also create command executors. It never matches in
 * search contexts and is accessible to every user. Under the add or remove command types it is
 * neither suggested nor given an executor.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.workflow.model.Event

abstract class EventFieldValue(event: Event, name: String, description: String, matchingStart: Int) :
        EntityFieldValue<Event>(event, name, description, matchingStart), ICommandExecutorFactory {
    override fun matchesContext(context: ISearchContext) = false

    override fun shouldSuggest(command: PredefinedCommandType?): Boolean {
        // A null command reaches the else branch and defers to the base class.
        return when (command) {
            PredefinedCommandType.add, PredefinedCommandType.remove -> false
            else -> super.shouldSuggest(command)
        }
    }

    /**
     * Only the command type decides here, so a null type is accepted; the context, the field and
     * the suggest flag are ignored.
     */
    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        return commandType != PredefinedCommandType.add
                && commandType != PredefinedCommandType.remove
    }

    override fun isAccessible(context: IContext, user: XdUser) = true

    companion object {
        const val ACTION = "ACTION"
    }
}
